/*
 * Feeds hand-built byte streams into an AoaStreamDemuxer and checks what comes out: a stream with
 * junk in front, an outgoing touch frame's byte layout, and a frame rebuilt from out-of-order UDP
 * fragments. Each test starts the shared demuxer on a transport, then polls with await until the
 * collecting callback or the transport's output holds the expected data. tearDown stops the
 * demuxer before it cancels the scope the demuxer ran in.
 */
package com.talvora.displaystudio.aoa

import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.network.IStreamTransport
import com.talvora.displaystudio.network.TcpStreamTransport
import com.talvora.displaystudio.network.TransportType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamFramingTest {
    /**
     * Wraps any InputStream as an always-connected transport whose writes land in a
     * ByteArrayOutputStream, so tests can read back what the demuxer sends.
     */
    private class StreamTransport(override val inputStream: InputStream) : IStreamTransport {
        override val outputStream = ByteArrayOutputStream()
        override val isConnected = true
        override val transportType = TransportType.USB_AOA
        override fun close() = inputStream.close()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A CopyOnWriteArrayList because the demuxer appends from an IO-dispatcher coroutine while the
     * test thread polls the list.
     */
    private val frames = CopyOnWriteArrayList<Pair<VideoFrameHeader, ByteArray>>()
    private val demuxer = AoaStreamDemuxer(onFrameReceived = { h, d -> frames += h to d }, onMetricsUpdated = {})

    @After
    fun tearDown() {
        demuxer.stop()
        scope.cancel()
    }

    /**
     * Builds one frame from a 24-byte header written by VideoFrameHeader.writeTo and the payload
     * bytes, so "abc" gives a 27-byte array; the buffer size uses the character count, so payloads
     * must be single-byte text.
     */
    private fun frame(seq: Long, flags: Int, payload: String): ByteArray {
        val buf = ByteBuffer.allocate(24 + payload.length)
        VideoFrameHeader.writeTo(buf, VideoFrameHeader(VideoFrameHeader.MAGIC, seq, 1L, payload.length, CodecFormat.H264, 2, flags.toShort()))
        return buf.put(payload.toByteArray()).array()
    }

    @Test
    fun chunksAreJoinedAfterResyncingPastGarbage() {
        // These leading bytes do not form a whole header, so the demuxer has to skip them before
        // it finds the first frame.
        val garbage = byteArrayOf(1, 0x48, 0x5A, 0x4D, 7, 0x48, 0x48)
        // Two chunks share seq 7 and carry chunk flags, then a whole frame 8 follows, so the
        // output should be one 6-byte frame "abcdef" and then "g".
        val input = garbage + frame(7, 0x8000, "abc") + frame(7, 0xC001, "def") + frame(8, 0, "g")
        demuxer.start(scope, StreamTransport(ByteArrayInputStream(input)))

        await("two frames") { frames.takeIf { it.size == 2 } }
        assertEquals(7L, frames[0].first.seq)
        assertEquals(6, frames[0].first.payloadLen)
        assertEquals("abcdef", String(frames[0].second))
        assertEquals("g", String(frames[1].second))
    }

    @Test
    fun touchFrameLayout() {
        // Nothing is ever written to the pipe, so the read side just waits and only the outgoing
        // path is tested.
        val transport = StreamTransport(PipedInputStream(PipedOutputStream()))
        demuxer.start(scope, transport)
        demuxer.sendTouchEvent(action = 0, pointerId = 3, normX = 0.25f, normY = 1.5f, pressure = 0.5f, flags = 1)

        // 48 bytes are a 24-byte header plus the 24-byte touch payload, which matches the
        // payloadLen of 24 read at offset 16.
        val b = ByteBuffer.wrap(await("touch frame") { transport.outputStream.toByteArray().takeIf { it.size >= 48 } })
        assertEquals(VideoFrameHeader.MAGIC, b.getInt(0))
        assertEquals(24, b.getInt(16))
        assertEquals(22, b.get(21).toInt())
        // The payload starts at offset 24 with the touch magic, then the action byte at 28, the
        // pointer id at 29, the flags short at 30, and the x, y and pressure floats at 32, 36 and
        // 40.
        assertEquals(VideoFrameHeader.TOUCH_MAGIC, b.getInt(24))
        assertEquals(0, b.get(28).toInt())
        assertEquals(3, b.get(29).toInt())
        assertEquals(1, b.getShort(30).toInt())
        assertEquals(0.25f, b.getFloat(32), 0f)
        assertEquals(1f, b.getFloat(36), 0f) // clamped to the view
        assertEquals(0.5f, b.getFloat(40), 0f)
    }

    @Test
    fun udpFragmentsAreReassembledInIndexOrder() {
        // Loopback server on a free port gives TcpStreamTransport.connect a peer; the server never
        // calls accept, and the connection completes through the backlog of 1.
        val pc = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val transport = TcpStreamTransport.connect("127.0.0.1", pc.localPort)
        demuxer.start(scope, transport)
        val udp = DatagramSocket()
        fun packet(index: Int, data: String) {
            // Each fragment has a 12-byte header: seq 42 as an int, then the fragment index,
            // fragment count 3 and data length as shorts, then two bytes, 3 and 1, which the
            // asserts read back as codec VP9 and frame type 1.
            val b = ByteBuffer.allocate(12 + data.length).putInt(42).putShort(index.toShort()).putShort(3)
                .putShort(data.length.toShort()).put(3).put(1).put(data.toByteArray())
            udp.send(DatagramPacket(b.array(), b.position(), InetAddress.getLoopbackAddress(), transport.localUdpPort))
        }
        // The fragments arrive out of order, and index 0 comes twice; the result "abcdefghi" shows
        // the pieces are placed by index and the first copy of an index is kept.
        packet(2, "ghi")
        packet(0, "abc")
        packet(0, "xyz") // duplicate index, ignored
        packet(1, "def")

        val (header, data) = await("UDP frame") { frames.firstOrNull() }
        assertEquals("abcdefghi", String(data))
        assertEquals(42L, header.seq)
        assertEquals(CodecFormat.VP9, header.codecFormat)
        assertEquals(1, header.frameType)
        udp.close()
        pc.close()
    }
}
