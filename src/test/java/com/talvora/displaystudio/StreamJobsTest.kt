/*
 * Runs the stream tab end to end against the PC-host stub. The tests cover finding a PC and
 * connecting to a typed host, USB accessory streaming and its fallback, video with metrics, audio,
 * mic forwarding, gestures, the control bar and the window panel. Every test starts MainActivity
 * through the shared support, then checks the messages the stub received, by type, together with
 * view-model state. BrowserJobsTest uses a landscape configuration and drives the stub's browser
 * through the overlay's URL field and edge swipes.
 */
package com.talvora.displaystudio

import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.talvora.displaystudio.jni.NativeDecoder
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.ChannelType
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.model.VideoScaleMode
import com.talvora.displaystudio.util.AppStrings
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowUsbManager

/** The stream tab: connecting, video, audio, mic, touch, media keys, browser and capture target. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StreamJobsTest : MainActivityTestSupport() {
    private val en = AppLanguage.EN

    /**
     * Reads bytes 4 and 5 and the big-endian short at offset 6 of each type-22 payload. The tests
     * compare the first value with the gesture order and test bit 0 of the short.
     */
    private fun touches() = pc.receivedOfType(22).map { ByteBuffer.wrap(it.payload).let { b -> Triple(b.get(4).toInt(), b.get(5).toInt(), b.getShort(6).toInt()) } }

    /** The PC has a video player; launched, it is the stream's source (the stand-in names the source after the app). */
    override fun pcData(data: JSONObject) {
        // Adds app 104, Video, which the seek test launches to make the stream a media source.
        data.getJSONArray("apps").put(JSONObject().put("id", "104").put("name", "Video").put("path", "C:\\Video\\Video.exe").put("score", 8))
    }

    /** NSD finds the PC, the app connects by itself and the details card shows it streaming. */
    @Test
    fun foundPcIsConnectedAndShownStreaming() {
        start()
        // Before any PC is found, the details card shows the waiting text.
        node(AppStrings.waitingData(en))
        nsdFindsThePc()
        node(AppStrings.statusStreaming(en))
        assertEquals(ChannelType.LAN_WIFI, vm.metrics.value.channelType)
        assertEquals(listOf("Stand-in PC"), vm.discoveredHosts.value.map { it.name })
        assertEquals(1, pc.receivedOfType(11).size)
    }

    /** Types 127.0.0.1 and [port] into the Settings host dialog and connects. */
    private fun connectToManualHost(port: Int) {
        click(AppStrings.tabSettings(en))
        click(app.getString(R.string.host_ip_title))
        type(app.getString(R.string.host_ip_input_label), "127.0.0.1")
        type(app.getString(R.string.host_ip_port_label), port.toString())
        // The dialog takes the address and the port in separate fields; the port is typed as
        // decimal text.
        click(app.getString(R.string.host_ip_connect))
    }

    /** Manual host: the Settings host dialog connects to the typed address and port. */
    @Test
    fun manualHostFromTheSettingsDialogConnects() {
        start()
        connectToManualHost(pc.port)
        waitFor("connected to the typed host") { vm.metrics.value.connectionState == StreamConnectionState.STREAMING }
        // The typed host was saved, so SettingsStore reads back the same address and port.
        assertEquals("127.0.0.1:${pc.port}", com.talvora.displaystudio.util.SettingsStore.loadSettings(app).let { "${it.manualHostIp}:${it.manualHostPort}" })
        assertEquals(1, pc.receivedOfType(11).size)
    }

    /** Manual host: a host that cannot be reached is dialled again after a pause, not nonstop. */
    @Test
    fun unreachableManualHostIsRetriedAfterAPause() {
        start()
        // Binds a free port and closes it at once, so nothing listens there when the app dials.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        connectToManualHost(closedPort)
        run(3000)
        // Dials are counted from the app's log lines, one line per connection attempt.
        val dials = ShadowLog.getLogsForTag("LumenView/DisplayViewModel").count { it.msg.startsWith("Initiating Wi-Fi TCP connection") }
        // At most four attempts in 3 s rules out dialling nonstop, and at least one shows that the
        // app tried.
        assertTrue("$dials dials in 3 s", dials in 1..4)
    }

    /** An attached accessory with permission streams over USB; detaching falls back to Wi-Fi discovery. */
    @Test
    @Config(shadows = [SocketAccessoryUsb::class])
    fun usbAccessoryStreamsAndDetachFallsBackToDiscovery() {
        val accessory = UsbAccessory("Talvora", "HamziDisplay", "PC", "1.0", "", "1")
        val usb = Shadow.extract<ShadowUsbManager>(app.getSystemService(UsbManager::class.java))
        usb.setAttachedUsbAccessory(accessory)
        usb.grantPermission(accessory)
        // plugIn runs before start, so openAccessory already has a descriptor when the app opens
        // the accessory.
        SocketAccessoryUsb.plugIn(pc)
        // The attach intent is the launch intent, just as when the system starts the app for an
        // accessory.
        start(Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory))
        waitFor("USB stream") { createSurfaces(); vm.metrics.value.totalFramesDecoded > 0 }
        assertEquals(ChannelType.USB_AOA, vm.metrics.value.channelType)
        node(AppStrings.statusStreaming(en))

        // The accessory is removed before the broadcast, so any query of the manager after it sees
        // none.
        usb.setAttachedUsbAccessory(null)
        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory).setPackage(app.packageName))
        node(AppStrings.waitingData(en))
        assertEquals(ChannelType.NONE, vm.metrics.value.channelType)
        nsdFindsThePc() // discovery runs again and finds the PC on the LAN
        waitFor("Wi-Fi fallback") { vm.metrics.value.channelType == ChannelType.LAN_WIFI }
    }

    /** Decoded JPEG video replaces the idle cover and its metrics fill the details card. */
    @Test
    fun videoIsShownWithItsMetrics() {
        start()
        streamOverWifi()
        // The size the decoder reports for its output (the native stand-in keeps its init size).
        node("${NativeDecoder.getVideoWidth()}×${NativeDecoder.getVideoHeight()}")
        // The frame-info title followed by JPEG, matched as part of a longer text.
        node("${AppStrings.frameInfoTitle(en)} · JPEG", partial = true)
        // The wait ends once no node shows the idle cover's text.
        waitFor("idle cover gone") { !shows("Acme Display") }
        val m = vm.metrics.value
        assertTrue(m.fps > 0f && m.bitrateMbps > 0f)
    }

    /** The PC's PCM reaches an AudioTrack at 48 kHz stereo. */
    @Test
    fun pcAudioIsPlayed() {
        // The listener writes these while the wait reads them, hence a concurrent list and an
        // atomic counter.
        val formats = CopyOnWriteArrayList<Pair<Int, Int>>()
        val bytes = java.util.concurrent.atomic.AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
            formats += format.sampleRate to format.channelCount
            bytes.addAndGet(data.size)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            start()
            nsdFindsThePc()
            // 48000 × 4 bytes: one second at 48 kHz when each stereo frame takes four bytes.
            waitFor("a second of audio") { bytes.get() >= 48000 * 4 }
            // The first format written must be 48 kHz with two channels.
            assertEquals(48000 to 2, formats.first())
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    /** Turning mic forwarding on in Settings sends the phone's mic as type-6 frames. */
    @Test
    fun micForwardingSendsMicFrames() {
        start()
        nsdFindsThePc()
        waitFor("streaming") { vm.metrics.value.connectionState == StreamConnectionState.STREAMING }
        click(AppStrings.tabSettings(en))
        toggleSwitchOf(app.getString(R.string.mic_forwarding_title))
        waitFor("mic frames") { pc.receivedOfType(6).size >= 3 }
        assertEquals(1920, pc.receivedOfType(6).first().payload.size)
        // The toggle was saved, so settings read back with forwarding on.
        assertTrue(com.talvora.displaystudio.util.SettingsStore.loadSettings(app).isMicForwardingEnabled)
    }

    /** A finger on the video sends touch frames; in trackpad mode they carry the mouse flag and two fingers scroll. Back goes to the PC; three fingers toggle the scale mode. */
    @Test
    fun touchOnTheVideoControlsThePc() {
        start()
        streamOverWifi()
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        touch(MotionEvent.ACTION_MOVE, 0.6f, 0.5f)
        touch(MotionEvent.ACTION_UP, 0.6f, 0.5f)
        waitFor("touch frames") { touches().size >= 3 }
        // Byte 4 of the first three frames is 0, 1 and 2 for down, move and up; in touch mode, bit
        // 0 of the short is clear on all of them.
        assertEquals(listOf(0, 1, 2), touches().map { it.first })
        assertTrue(touches().all { it.third and 1 == 0 })

        // The mode button shows TOUCH's name, and one tap switches the mode to MOUSE.
        click(InputInteractionMode.TOUCH.getDisplayName(false))
        assertEquals(InputInteractionMode.MOUSE, vm.inputMode.value)
        touch(MotionEvent.ACTION_DOWN, 0.2f, 0.2f)
        waitFor("mouse touch") { touches().size >= 4 }
        // The fourth frame, the first touch in mouse mode, has bit 0 set.
        assertEquals(1, touches()[3].third and 1)

        finger(1, down = true) // a slow two-finger drag, under 4 px a move, scrolls the PC
        finger(2, down = true)
        (1..20).forEach { fingers(2, MotionEvent.ACTION_MOVE, videoView().height * 0.5f + 3f * it) }
        finger(2, down = false)
        finger(1, down = false)
        // At least three frames with byte 4 equal to 4 came from the drag.
        waitFor("wheel steps") { touches().count { it.first == 4 } >= 3 }

        activity.onBackPressedDispatcher.onBackPressed() // streaming on the Stream tab: Back goes to the PC
        waitFor("back to the PC") { touches().any { it.first == 10 } }
        // Back was handed to the PC and did not finish the activity.
        assertFalse(activity.isFinishing)

        val scale = vm.metrics.value.scaleMode // a three-finger tap toggles the scale mode once
        (1..3).forEach { finger(it, down = true) }
        (3 downTo 1).forEach { finger(it, down = false) }
        assertEquals(scale.next(), vm.metrics.value.scaleMode)
    }

    /** The [n]th finger on the video goes down or up, the others staying where they are. */
    private fun finger(n: Int, down: Boolean) {
        // Finger 1 uses DOWN or UP. Later fingers use POINTER_DOWN or POINTER_UP with their index
        // shifted into the action: finger 2 down gives ACTION_POINTER_DOWN or (1 shl 8).
        val action = if (n == 1) (if (down) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP)
            else (if (down) MotionEvent.ACTION_POINTER_DOWN else MotionEvent.ACTION_POINTER_UP) or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        fingers(n, action, videoView().height * 0.5f)
    }

    /** [n] fingers on the video doing [action], side by side at height [y] px. */
    private fun fingers(n: Int, action: Int, y: Float) {
        val view = videoView()
        // Pointer ids run from 0 to n−1, so each event lists every finger that is down, including
        // the one changing.
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Fingers sit at 30%, 50% and 70% of the width, 20% apart.
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = view.width * (0.3f + 0.2f * it); this.y = y; pressure = 1f } }
        val now = SystemClock.uptimeMillis()
        // One event carries all n pointers, with unit precision and no edge flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        run(50)
    }

    /** The control bar pauses and resumes the PC, cycles the scale mode and asks for landscape. */
    @Test
    fun controlBarSendsPlayPauseAndChangesTheView() {
        start()
        streamOverWifi()
        val scaleLabel = VideoScaleMode.FIT_HEIGHT.getShortName(en)
        val bar = rowOf(scaleLabel)
        // The row is sorted left to right, and the play button is two places left of the scale
        // label.
        val play = bar[bar.indexOfFirst { scaleLabel in it.texts() } - 2]
        tap(play)
        // A control whose first byte is 2 is the pause the wait names; first byte 1 is play.
        waitFor("pause sent") { controls().any { it[0].toInt() == 2 } }
        waitFor("paused") { !vm.isPlaying.value }
        tap(play)
        waitFor("play sent") { controls().any { it[0].toInt() == 1 } }

        click(scaleLabel)
        // One tap moves the mode off FIT_HEIGHT, and the bar then shows the new mode's name.
        assertNotEquals(VideoScaleMode.FIT_HEIGHT, vm.metrics.value.scaleMode)
        node(vm.metrics.value.scaleMode.getShortName(en))
        // The last node of that row is the one that requests landscape.
        tap(rowOf(vm.metrics.value.scaleMode.getShortName(en)).last())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    /** The seek buttons answer only while the PC streams a media source, then seek it 5 s back and forward. */
    @Test
    fun seekButtonsSeekAMediaSource() {
        start()
        streamOverWifi()
        val scaleLabel = VideoScaleMode.FIT_HEIGHT.getShortName(en)
        // Back is three places left of the scale label, and forward is one place left.
        fun seekButtons() = rowOf(scaleLabel).let { bar -> bar.indexOfFirst { scaleLabel in it.texts() }.let { bar[it - 3] to bar[it - 1] } }
        // Tapped while the desktop streams; the later check expects exactly two seek payloads,
        // which proves this tap sent nothing.
        tap(seekButtons().first) // the PC streams its desktop: no seeking
        click(AppStrings.tabPcApps(en))
        click("Video")
        waitFor("media source") { vm.streamSource.value == "Video" }
        click(AppStrings.tabStream(en))
        seekButtons().let { (back, forward) -> tap(back); tap(forward) }
        waitFor("seek sent") { controls().any { it[0].toInt() == 5 } }
        // Each payload whose first byte is 4 or 5 is written as "first byte,second byte"; both
        // carry 5, the seconds to seek.
        assertEquals(listOf("4,5", "5,5"), controls().filter { it[0].toInt() in 4..5 }.map { "${it[0]},${it[1]}" })
    }

    /** The floating panel lists the PC's windows; picking one makes the PC capture it. */
    @Test
    fun controlPanelSelectsTheCapturedWindow() {
        start()
        nsdFindsThePc()
        click("Expand")
        click("notepad.exe")
        waitFor("target sent") { controls().any { it[0].toInt() == 7 } }
        val select = controls().first { it[0].toInt() == 7 }
        // The JSON after byte 7 holds the window handle 65812, which selectedTargetId later
        // reports as win_65812.
        assertEquals(65812L, JSONObject(String(select, 1, select.size - 1)).getLong("hwnd"))
        waitFor("PC reports the window captured") { vm.selectedTargetId.value == "win_65812" }
        click("Collapse")
        // Once collapsed, the bar's node names the window and offers Expand among its texts.
        waitFor("bar names the window") { nodes("notepad.exe").any { "Expand" in it.texts() } }
    }
}

/** In landscape the remote browser bar drives the PC's browser and shows its state. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xhdpi")
class BrowserJobsTest : MainActivityTestSupport() {
    /** The overlay hides itself after 4 s; "•••" brings it back, as a user would. */
    private fun overlay() {
        // Taps only when the button is showing; if the overlay is already visible, nothing
        // happens.
        if (shows("•••")) click("•••")
    }

    /**
     * Only bytes 4 and 5 of each type-22 payload, as a pair.
     */
    private fun touches() = pc.receivedOfType(22).map { ByteBuffer.wrap(it.payload).let { b -> b.get(4).toInt() to b.get(5).toInt() } }

    private fun goTo(url: String) {
        overlay()
        // The URL field is the first node that accepts SetText.
        val field = allNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(url))
        run(100)
        // The field is looked up again after the text change, and its IME action submits the URL.
        allNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.OnImeAction].action!!.invoke()
        waitFor("PC loaded $url") { vm.browserState.value.tabs.any { it.url == url } }
    }

    /** An edge swipe on the page goes back past the commit distance, and closes the tab past half the width. */
    @Test
    fun edgeSwipesGoBackAndCloseTheTab() {
        start()
        streamOverWifi()
        // Two pages are loaded so the PC's tab has a page to go back to.
        goTo("https://example.com/a")
        goTo("https://example.com/b")
        waitFor("can go back") { vm.browserState.value.canGoBack }
        // The swipe starts at 2% of the width, at the left edge, and ends at 30%.
        swipeFromLeftEdge(to = 0.3f)
        waitFor("PC went back") { vm.browserState.value.tabs.any { it.url == "https://example.com/a" } }
        assertEquals(listOf(0, 3, 10), touches().takeLast(3).map { it.first }) // down, cancelled once it is a swipe, back
        // 60% is past half the width, so this swipe closes the tab.
        swipeFromLeftEdge(to = 0.6f)
        waitFor("PC closed the tab") { vm.browserState.value.tabs.size == 1 }
        // The last frame pairs 15 with 1.
        assertEquals(15 to 1, touches().last())
    }

    private fun swipeFromLeftEdge(to: Float) {
        touch(MotionEvent.ACTION_DOWN, 0.02f, 0.5f)
        touch(MotionEvent.ACTION_MOVE, 0.1f, 0.5f)
        touch(MotionEvent.ACTION_MOVE, to, 0.5f)
        touch(MotionEvent.ACTION_UP, to, 0.5f)
    }

    @Test
    fun browserBarSwitchesTabsLoadsUrlsAndGoesBack() {
        start()
        nsdFindsThePc()
        // The stub's data starts its browser with two tabs.
        waitFor("browser tabs") { vm.browserState.value.tabs.size == 2 }
        overlay()
        click("Docs")
        waitFor("tab 2 active") { vm.browserState.value.activeId == 2 }
        // Switching tabs sends a frame that pairs 14 with the tab id 2.
        assertEquals(14 to 2, touches().last())

        goTo("https://example.com/a")
        goTo("https://example.com/b")
        node("example.com")
        // Every type-30 message so far is a loadUrl request, read as JSON from its text.
        assertTrue(pc.receivedOfType(30).all { JSONObject(it.text).getString("action") == "loadUrl" })
        waitFor("can go back") { vm.browserState.value.canGoBack }

        overlay()
        val field = allNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.area()
        // The back button is the leftmost clickable node in the URL field's row that lies wholly
        // left of the field.
        val back = allNodes().filter { it.clickable() && it.area().center.y in field.top..field.bottom && it.area().right <= field.left }
            .minBy { it.area().left }
        tap(back)
        waitFor("PC went back") { vm.browserState.value.tabs.any { it.url == "https://example.com/a" } }
        // The back tap shows up as a frame whose first byte is 10.
        assertEquals(10, touches().last().first)
    }
}
