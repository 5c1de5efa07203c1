/*
 * Runs the demuxer end to end against PcHostStub, once over a TCP connection and once through a
 * USB accessory session backed by the SocketAccessoryUsb shadow. Each test starts the host, then
 * starts the demuxer on a transport or an accessory descriptor. It then polls with await for the
 * handshake, a JPEG frame, PCM audio and the replies the host records by message type. The
 * top-level await helper is also used by StreamFramingTest in the same package.
 */
package com.talvora.displaystudio.aoa

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import com.talvora.displaystudio.SocketAccessoryUsb
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.network.TcpStreamTransport
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import stubs.pchost.PcHostStub

/**
 * Calls find every 20 ms and returns its first non-null result; after 8 seconds it throws
 * AssertionError naming what, so a stuck test fails with a readable message.
 */
fun <T : Any> await(what: String, find: () -> T?): T {
    val end = System.currentTimeMillis() + 8000
    while (System.currentTimeMillis() < end) {
        find()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

@RunWith(RobolectricTestRunner::class)
class StreamSessionTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Port 0 lets the host take a free port, which is later read back as host.port.
     */
    private val host = PcHostStub(requestedPort = 0)
    private val frames = CopyOnWriteArrayList<Pair<VideoFrameHeader, ByteArray>>()
    private val audio = CopyOnWriteArrayList<ByteArray>()
    private val demuxer = AoaStreamDemuxer(
        onFrameReceived = { h, d -> frames += h to d },
        onMetricsUpdated = {},
        onAudioFrameReceived = { _, d -> audio += d }
    )

    @After
    fun tearDown() {
        demuxer.stop()
        host.stop()
        scope.cancel()
    }

    /**
     * Returns the first recorded message of type 21 whose payload begins with the int
     * PcHostStub.PONG, or null so it can drive await.
     */
    private fun pongAnswered() = host.receivedOfType(21).firstOrNull { ByteBuffer.wrap(it.payload).int == PcHostStub.PONG }

    /**
     * Matches only a JPEG-codec frame whose data begins with the JPEG start-of-image bytes FF D8.
     */
    private fun awaitJpegFrame() = await("a JPEG frame") {
        frames.firstOrNull { it.first.codecFormat == CodecFormat.JPEG && it.second[0] == 0xFF.toByte() && it.second[1] == 0xD8.toByte() }
    }

    @Test
    fun wifiSessionHandshakesReceivesVideoAndAnswersThePc() {
        host.start()
        demuxer.start(scope, TcpStreamTransport.connect("127.0.0.1", host.port))

        // The first message of type 11 holds JSON text, and the client must state its role and a
        // UDP port above zero in it.
        val hello = JSONObject(await("handshake") { host.receivedOfType(11).firstOrNull() }.text)
        assertEquals("client", hello.getString("role"))
        assertTrue(hello.getInt("udpPort") > 0)
        awaitJpegFrame()
        await("PONG") { pongAnswered() }
        await("caps reply") { host.receivedOfType(10).firstOrNull() }

        val targets = CopyOnWriteArrayList<String>()
        // The listener is set after the session is running, and the wait lasts until a list
        // arrives whose currentHwnd echoes the handle just selected.
        demuxer.onWgcListReceived = { targets += it }
        demuxer.sendSelectWgcTarget("window", hwnd = 65812L)
        await("new target") { targets.firstOrNull { JSONObject(it).optLong("currentHwnd") == 65812L } }
    }

    @Test
    @Config(shadows = [SocketAccessoryUsb::class])
    fun usbAccessorySessionStreamsOverTheAccessoryDescriptor() {
        // Connects the shadow accessory to the host before the session opens it.
        SocketAccessoryUsb.plugIn(host)

        val context = RuntimeEnvironment.getApplication()
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val accessory = UsbAccessory("Talvora", "HamziDisplay", "PC", "1.0", "", "1")
        // Attaches the accessory in the shadow UsbManager and grants permission in advance, so the
        // session finds it with permission already held.
        Shadow.extract<ShadowUsbManager>(usb).setAttachedUsbAccessory(accessory)
        Shadow.extract<ShadowUsbManager>(usb).grantPermission(accessory)
        val session = AoaSessionManager(context, object : AoaSessionManager.SessionListener {
            override fun onConnectionStateChanged(state: StreamConnectionState) {}
            // The descriptor the session opens goes straight to the demuxer, which reads the
            // stream from it.
            override fun onAccessoryOpened(pfd: ParcelFileDescriptor) = demuxer.start(scope, pfd)
            override fun onAccessoryClosed() {}
            override fun onError(message: String) {}
        })
        session.start()

        // This is expected to be true as soon as start returns, without any polling.
        assertTrue(session.isAccessoryConnected())
        awaitJpegFrame()
        // Audio buffers reach the audio list through onAudioFrameReceived, and the test waits for
        // one of exactly 3840 bytes.
        await("PCM audio") { audio.firstOrNull { it.size == 3840 } }
        await("PONG over USB") { pongAnswered() }
    }
}
