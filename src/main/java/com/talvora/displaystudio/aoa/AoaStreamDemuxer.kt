/*
 * Runs a two-way session over one IStreamTransport. start launches coroutines on the IO
 * dispatcher: one drains a touch queue into the transport, one reads the incoming stream, and, for
 * TCP transports only, one sends periodic heartbeats and one rebuilds video and audio from UDP
 * datagrams. Every outgoing frame is a 24-byte big-endian header (magic, seq, microsecond
 * timestamp, data length, codec byte, type byte, 16-bit flags) followed by its payload, and every
 * writer holds writeLock so frames from different threads never interleave. The UDP path updates
 * counters under statsLock, which snapshotAndResetWindow turns into per-window metrics. Each loop
 * keeps running only while currentTransport is still the transport it started with, so stop, which
 * nulls that field, ends them all.
 */
package com.talvora.displaystudio.aoa

import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock

import com.talvora.displaystudio.jni.NativeDecoder
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.network.AoaStreamTransport
import com.talvora.displaystudio.network.IStreamTransport
import com.talvora.displaystudio.network.TcpStreamTransport
import com.talvora.displaystudio.network.TransportType
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.CodecCapabilityUtil

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

import kotlin.collections.ArrayDeque
import kotlin.jvm.Volatile
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import org.json.JSONObject

/**
 * Demultiplexer for the stream protocol with a 24-byte frame header.
 * Parses streams, reassembles payload over chunks, and forwards detected frames & metrics.
 */
class AoaStreamDemuxer(
    internal val onFrameReceived: (header: VideoFrameHeader, frameData: ByteArray) -> Unit,
    private val onMetricsUpdated: (metrics: StreamMetrics) -> Unit,
    internal val onAudioFrameReceived: ((header: VideoFrameHeader, audioData: ByteArray) -> Unit)? = null
) {
    companion object {
        private const val TAG = "Demuxer"
        /**
         * HEARTBEAT_INTERVAL_MS paces the TCP heartbeat sender launched in start, while
         * HEARTBEAT_TIMEOUT_MS is the silence limit read by isHeartbeatAlive.
         */
        private const val HEARTBEAT_INTERVAL_MS = 1500L  // Ping every 1.5 seconds
        private const val HEARTBEAT_TIMEOUT_MS = 4500L   // Dead after 4.5 seconds of silence
        internal const val MAX_PAYLOAD_SIZE = 4 * 1024 * 1024
    }

    private var demuxJob: Job? = null
    /**
     * Every background loop compares this field with its own transport using ===, so assigning a
     * new transport or null makes older loops stop at their next check.
     */
    internal var currentTransport: IStreamTransport? = null

    /** Returns the ParcelFileDescriptor when using AOA mode, null otherwise. */
    val currentPfd: ParcelFileDescriptor?
        get() = (currentTransport as? AoaStreamTransport)?.pfd

    /** Returns the transport type of the current connection, null if disconnected. */
    val transportType: TransportType?
        get() = currentTransport?.transportType
    
    // Heartbeat (Ping) Tracking
    private var heartbeatSenderJob: Job? = null
    /**
     * Holds the elapsedRealtime milliseconds of the last sign of life. Within this class, start
     * primes it, each UDP datagram of at least 12 bytes refreshes it, and stop sets it to 0. It is
     * volatile because the UDP coroutine writes it while other threads read it.
     */
    @Volatile
    internal var lastHeartbeatTimeMs: Long = 0
    
    // Dedicated background coroutine to send low-latency touch commands WITHOUT blocking parse
    private var touchSenderJob: Job? = null
    /**
     * Snapshot of one sendTouchEvent call. timestampMs is wall-clock time from
     * System.currentTimeMillis; it is sent as microseconds in the header and, truncated to its low
     * 32 bits, inside the payload.
     */
    private data class QueuedTouchEvent(
        val action: Int,
        val pointerId: Int,
        val normX: Float,
        val normY: Float,
        val pressure: Float,
        val flags: Int,
        val timestampMs: Long,
    )

    /**
     * touchQueueLock guards pendingTouchEvents, which sendTouchEvent caps at 64 entries; the
     * initial capacity of 32 only sizes the backing array.
     */
    private val touchQueueLock = Any()
    private val pendingTouchEvents = ArrayDeque<QueuedTouchEvent>(32)
    /**
     * Conflated, so any number of trySend calls made while the sender is busy collapse into one
     * pending wake-up. A signal sent between the sender's empty check and its receive stays
     * buffered, so no queued event is left waiting.
     */
    private val touchWakeSignal = Channel<Unit>(Channel.CONFLATED)

    /**
     * True only with a transport attached, a primed timestamp, and at most 4500 ms elapsed since
     * it. For example, a last sign at 10000 ms checked at 14600 ms gives 4600 > 4500, so the
     * result is false.
     */
    val isHeartbeatAlive: Boolean
        get() = currentTransport != null && lastHeartbeatTimeMs > 0 &&
                (SystemClock.elapsedRealtime() - lastHeartbeatTimeMs) <= HEARTBEAT_TIMEOUT_MS

    // Statistics counters
    internal val statsLock = Any()
    /**
     * Marks the start of the current statistics window; it is reset by resetStats and by each
     * snapshot.
     */
    private var lastStatsTimeMs: Long = 0
    /**
     * Per-window counters, zeroed by every snapshotAndResetWindow. The UDP path adds 12 header
     * bytes per packet plus the frame payload to bytesReadInWindow.
     */
    internal var bytesReadInWindow: Long = 0
    internal var framesInWindow: Int = 0

    // Sequence & latency tracking
    internal var lastSequenceNumber: Long = -1
    /**
     * Loss accounting: expected counts sequence steps since the first frame and lost counts the
     * gaps. Both survive window snapshots and are cleared only by resetStats.
     */
    internal var expectedPacketsCount: Long = 0
    internal var lostPacketsCount: Long = 0
    /**
     * elapsedRealtime milliseconds of the last completed video frame. A value of 0 means none has
     * arrived yet, which getTimeSinceLastFrameMs reports as Long.MAX_VALUE.
     */
    internal var lastFrameTimeMs: Long = 0
    internal var lastLatencyMs: Float = 0f

    // Clock sync state
    internal var minClockDeltaUs: Long = Long.MAX_VALUE
    /**
     * Cleared by resetStats together with minClockDeltaUs, whose Long.MAX_VALUE start lets the
     * first measured delta become the minimum.
     */
    internal var lastClockSyncRealtimeMs: Long = 0L
    internal var currentCodecFormat: CodecFormat = CodecFormat.H264
    /**
     * The UDP path assigns this the latest frame sequence number rather than incrementing it.
     * resetStats does not touch this field or currentCodecFormat.
     */
    internal var totalFramesCount: Long = 0

    // Reassembly state for chunked payloads
    internal val chunkReassemblyBuffer = ByteArrayOutputStream(128 * 1024)
    /**
     * Header of the first chunk of the payload being rebuilt in chunkReassemblyBuffer. stop clears
     * both, so a new connection never continues a half-built payload.
     */
    internal var currentChunkFirstHeader: VideoFrameHeader? = null

    // Write lock to synchronize control packets and touch commands
    internal val writeLock = Any()

    // Callback fired when PC notifies of browser state
    var onBrowserStateReceived: ((String) -> Unit)? = null

    // Callback fired when PC returns WGC window list as JSON
    var onWgcListReceived: ((String) -> Unit)? = null

    // Callback fired when PC returns top-level apps list
    var onAppListReceived: ((String) -> Unit)? = null

    // Callback fired when PC returns top-level apps icon pack
    var onAppIconsReceived: ((ByteArray) -> Unit)? = null

    // Callback fired when PC returns application UI Automation Tree dump
    var onUiaPageReceived: ((String) -> Unit)? = null

    // Callback fired when PC sends its stream state updates
    var onStreamStateReceived: ((String) -> Unit)? = null

    // Callback fired when the remote server or transport disconnects
    var onDisconnected: ((TransportType) -> Unit)? = null

    /**
     * Starts the demux, touch command writing, and socket loop.
     */
    fun start(scope: CoroutineScope, pfd: ParcelFileDescriptor) {
        // Wraps the descriptor in an AOA transport, so the TCP-only heartbeat and UDP jobs are not
        // launched.
        start(scope, AoaStreamTransport(pfd))
    }

    /**
     * Starts the demux loop with a generic stream transport (TCP WiFi or AOA).
     */
    fun start(scope: CoroutineScope, transport: IStreamTransport) {
        // Calling stop first makes loops bound to an older transport see a different
        // currentTransport and exit, and it closes the old transport.
        stop() // Cancel any previous loops
        resetStats()

        // Must be set before any job is launched, because each loop's while condition compares
        // currentTransport with this transport and would exit at once otherwise.
        currentTransport = transport
        // Priming makes isHeartbeatAlive true for the first 4500 ms, even before any data arrives.
        lastHeartbeatTimeMs = SystemClock.elapsedRealtime() // Prime the heartbeat monitor

        touchSenderJob = scope.launch(Dispatchers.IO) {
            // One 48-byte buffer is reused for every touch frame: 24 header bytes, then a 24-byte
            // payload (magic 4, action 1, pointer 1, flags 2, x 4, y 4, pressure 4, time 4).
            val buf = ByteArray(24 + 24) // 24 header + 24 touch payload
            val bb = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN)

            try {
                while (isActive && currentTransport === transport) {
                    // Takes one event under the lock and releases the lock before any I/O, so
                    // sendTouchEvent is never blocked by a slow write.
                    val queuedEvent = synchronized(touchQueueLock) {
                        if (pendingTouchEvents.isEmpty()) {
                            null
                        } else {
                            pendingTouchEvents.removeFirst()
                        }
                    }

                    // With an empty queue the loop suspends until sendTouchEvent signals; continue
                    // then re-checks both the loop condition and the queue.
                    if (queuedEvent == null) {
                        touchWakeSignal.receive()
                        continue
                    }

                    (bb as Buffer).clear()

                    // Frame Header
                    bb.putInt(VideoFrameHeader.MAGIC)
                    bb.putInt(0) // seq (0 for control frames)
                    bb.putLong(queuedEvent.timestampMs * 1000L) // timestamp (us)

                    // Touch specific values
                    bb.putInt(24) // dataLen
                    bb.put(0.toByte()) // codecId
                    bb.put(VideoFrameHeader.FRAME_TYPE_TOUCH.toByte())
                    bb.putShort(0) // flags

                    // Touch payload data (24 bytes)
                    bb.putInt(VideoFrameHeader.TOUCH_MAGIC)
                    // action and pointerId keep only their low 8 bits, and flags keeps its low 16
                    // bits.
                    bb.put(queuedEvent.action.toByte())
                    bb.put(queuedEvent.pointerId.toByte())
                    bb.putShort(queuedEvent.flags.toShort())
                    // Coordinates are clamped to [0, 1]; for example, -0.2 becomes 0 and 1.3
                    // becomes 1.
                    bb.putFloat(queuedEvent.normX.coerceIn(0f, 1f))
                    bb.putFloat(queuedEvent.normY.coerceIn(0f, 1f))
                    // Action 4 carries the raw pressure value; all other actions clamp it to [0, 1]
                    val safePressure = if (queuedEvent.action == VideoFrameHeader.TOUCH_ACTION_SCROLL) queuedEvent.pressure else queuedEvent.pressure.coerceIn(0f, 1f)
                    bb.putFloat(safePressure) // offset 20-23: pressure
                    bb.putInt((queuedEvent.timestampMs and 0xFFFFFFFFL).toInt()) // offset 24-27: eventTsMs (low 32 bits)

                    // Flushes only when no more events are waiting, so a burst of queued events is
                    // written back to back and flushed once after the last. The queue check and
                    // the write take separate locks, so an event enqueued in between is picked up
                    // on the next pass.
                    synchronized(touchQueueLock) {
                        pendingTouchEvents.isEmpty()
                    }.let { shouldFlush ->
                        synchronized(writeLock) {
                            val outStream = transport.outputStream
                            outStream.write(buf)
                            if (shouldFlush) {
                                outStream.flush()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are logged only if the loop was not ended by stop or a newer start; the
                // failure caused by those closing the transport stays silent.
                if (isActive && currentTransport === transport) {
                    AppLogger.w(TAG, "Touch sender loop exited: ${e.message}")
                }
            }
        }

        // TCP only: periodic heartbeat sender and UDP video receiver
        if (transport is TcpStreamTransport) {
            // The first ping goes out only after one 1500 ms delay, not at start. A failed send
            // ends this loop for the rest of the session.
            heartbeatSenderJob = scope.launch(Dispatchers.IO) {
                while (isActive && currentTransport === transport) {
                    delay(HEARTBEAT_INTERVAL_MS)
                    if (!sendHeartbeatFrame()) {
                        break // Send failure, loop will break gracefully
                    }
                }
            }

            udpReceiveJob = scope.launch(Dispatchers.IO) {
                val tcpTransport = transport as TcpStreamTransport
                runUdpVideoReceiverLoop(tcpTransport)
            }
        }

        // Launch the incoming parser loop
        demuxJob = scope.launch(Dispatchers.IO) {
            // The handshake announcing the local UDP port is written in this coroutine before
            // runStreamReader begins reading. A failed handshake is only logged, and reading still
            // starts.
            if (transport is TcpStreamTransport) {
                sendTcpHandshakeAndUdpPort(transport)
            }
            runStreamReader(this@AoaStreamDemuxer, transport)
        }
    }

    private var udpReceiveJob: Job? = null

    // Reassembles multi-packet frames received over UDP
    private class UdpFrameReassembly(
        val frameSeq: Long,
        val totalPackets: Int,
        val codecType: Int,
        val flags: Int
    ) {
        /**
         * Counts distinct packet indexes stored, so a repeated datagram is never counted twice.
         */
        var receivedCount: Int = 0
        /**
         * totalPackets comes from the first datagram seen for this frameSeq; later datagrams of
         * the same frame are stored against this size whatever count they announce.
         */
        val chunks = arrayOfNulls<ByteArray>(totalPackets)
        var totalByteLen: Int = 0
        val createdAtMs: Long = SystemClock.elapsedRealtime()

        /**
         * Copies the payload out of the shared receive buffer, because the next receive overwrites
         * that buffer. Returns the whole frame once every index has arrived, and null otherwise;
         * an out-of-range index is ignored and a duplicate index keeps the first copy. For
         * example, 3 packets of 1400, 1400 and 500 bytes yield a 3300-byte array in index order,
         * whatever order they arrived in.
         */
        fun addChunk(packetIndex: Int, data: ByteArray, dataOffset: Int, dataLen: Int): ByteArray? {
            if (packetIndex < 0 || packetIndex >= totalPackets) return null
            if (chunks[packetIndex] == null) {
                val chunkCopy = ByteArray(dataLen)
                System.arraycopy(data, dataOffset, chunkCopy, 0, dataLen)
                chunks[packetIndex] = chunkCopy
                receivedCount++
                totalByteLen += dataLen
            }
            if (receivedCount == totalPackets) {
                val assembled = ByteArray(totalByteLen)
                var pos = 0
                for (chunk in chunks) {
                    if (chunk != null) {
                        System.arraycopy(chunk, 0, assembled, pos, chunk.size)
                        pos += chunk.size
                    }
                }
                return assembled
            }
            return null
        }
    }

    /**
     * Receives UDP packets from the PC, forwards audio packets directly and
     * reassembles video frames that span several packets.
     */
    private fun CoroutineScope.runUdpVideoReceiverLoop(transport: TcpStreamTransport) {
        val udpSocket = transport.udpSocket
        
        // Reused packet buffer to avoid allocations in the hot receive loop
        val recvBuf = ByteArray(2048)
        // DatagramSocket truncates datagrams larger than the 2048-byte buffer, and the length
        // check below then limits one packet's payload to 2036 bytes.
        val packet = DatagramPacket(recvBuf, recvBuf.size)
        // Holds partial frames keyed by frameSeq. mutableMapOf keeps insertion order, which the
        // eviction below uses to drop the oldest-started frame.
        val reassemblies = mutableMapOf<Long, UdpFrameReassembly>()

        AppLogger.i(TAG, "UDP stream receiver coroutine started on local port ${transport.localUdpPort}")

        try {
            while (isActive && currentTransport === transport && !udpSocket.isClosed) {
                // receive shrinks packet.length to the size of the last datagram, so the full
                // length must be restored here or a later, larger datagram would be cut.
                packet.setData(recvBuf, 0, recvBuf.size) // Reset length before reuse
                udpSocket.receive(packet)
                
                val receivedLen = packet.length
                // Anything shorter than the 12-byte packet header is discarded without refreshing
                // liveness.
                if (receivedLen < 12) continue

                // Any received packet counts as a sign of life
                lastHeartbeatTimeMs = SystemClock.elapsedRealtime()

                // 12-byte packet header: frameSeq(4) | packetIndex(2) | totalPackets(2) | dataLen(2) | codecType(1) | flags(1)
                val byteBuf = ByteBuffer.wrap(recvBuf, 0, 12).order(ByteOrder.BIG_ENDIAN)
                // All header fields are read as unsigned; for example, a frameSeq of 0xFFFFFFFF
                // becomes 4294967295 rather than -1.
                val frameSeq = byteBuf.int.toLong() and 0xFFFFFFFFL
                val packetIndex = byteBuf.short.toInt() and 0xFFFF
                val totalPackets = byteBuf.short.toInt() and 0xFFFF
                val dataLen = byteBuf.short.toInt() and 0xFFFF
                val codecType = byteBuf.get().toInt() and 0xFF
                val flags = byteBuf.get().toInt() and 0xFF

                // Rejects datagrams whose payload is shorter than the declared dataLen,
                // zero-length payloads, and frames claiming 0 or more than 4096 packets; the 4096
                // limit also bounds the chunk array allocated per frame.
                if (receivedLen < 12 + dataLen || totalPackets <= 0 || totalPackets > 4096 || dataLen <= 0) {
                    continue
                }

                // Flag bit 0x02 marks audio. Each audio datagram is delivered on its own, stamped
                // with the local receive time and codecFormat H264, and is not counted in the
                // video statistics.
                val isAudio = (flags and 0x02) != 0
                if (isAudio) {
                    val audioData = ByteArray(dataLen)
                    System.arraycopy(recvBuf, 12, audioData, 0, dataLen)
                    val audioHeader = VideoFrameHeader(
                        magic = VideoFrameHeader.MAGIC,
                        seq = frameSeq,
                        sendTimestampUs = SystemClock.elapsedRealtimeNanos() / 1000L,
                        payloadLen = dataLen,
                        codecFormat = CodecFormat.H264,
                        frameType = VideoFrameHeader.FRAME_TYPE_AUDIO
                    )
                    onAudioFrameReceived?.invoke(audioHeader, audioData)
                    continue
                }

                // Single-packet frames need no reassembly
                val assembled = if (totalPackets == 1 && packetIndex == 0) {
                    val singlePacketFrame = ByteArray(dataLen)
                    System.arraycopy(recvBuf, 12, singlePacketFrame, 0, dataLen)
                    singlePacketFrame
                } else {
                    // Assemble multi-packet video frame
                    val state = reassemblies.getOrPut(frameSeq) {
                        // At 8 partial frames, the first-inserted one is dropped to make room, so
                        // frames whose packets were lost cannot pile up. For example, with frames
                        // 10 to 17 pending, the arrival of frame 18 evicts 10.
                        if (reassemblies.size >= 8) {
                            reassemblies.keys.firstOrNull()?.let { reassemblies.remove(it) }
                        }
                        UdpFrameReassembly(frameSeq, totalPackets, codecType, flags)
                    }

                    val chunkFrame = state.addChunk(packetIndex, recvBuf, 12, dataLen)
                    if (chunkFrame != null) {
                        // Remove completed & stale older frames
                        reassemblies.remove(frameSeq)
                        val it = reassemblies.keys.iterator()
                        while (it.hasNext()) {
                            val fs = it.next()
                            if (fs < frameSeq && (frameSeq - fs) < 100000L) {
                                it.remove()
                            }
                        }
                    }
                    chunkFrame
                }

                if (assembled != null) {
                    // Flag bit 0x01 selects the key frame type instead of the P frame type.
                    val isKeyframe = (flags and 0x01) != 0
                    val frameType = if (isKeyframe) VideoFrameHeader.FRAME_TYPE_KEY else VideoFrameHeader.FRAME_TYPE_P
                    val nowMs = SystemClock.elapsedRealtime()
                    
                    // sendTimestampUs is the local receive time, because the UDP packet header
                    // carries no sender clock.
                    val vHeader = VideoFrameHeader(
                        magic = VideoFrameHeader.MAGIC,
                        seq = frameSeq,
                        sendTimestampUs = SystemClock.elapsedRealtimeNanos() / 1000L,
                        payloadLen = assembled.size,
                        codecFormat = CodecFormat.fromId(codecType),
                        frameType = frameType
                    )

                    synchronized(statsLock) {
                        // Loss example: last seq 10 and new seq 13 add 2 lost and 3 expected. A
                        // seq equal to or below the last changes neither count but still becomes
                        // lastSequenceNumber.
                        if (lastSequenceNumber >= 0) {
                            if (frameSeq > lastSequenceNumber) {
                                val delta = frameSeq - lastSequenceNumber
                                if (delta > 1) lostPacketsCount += (delta - 1)
                                expectedPacketsCount += delta
                            }
                        } else {
                            expectedPacketsCount = 1 // First frame
                        }
                        lastSequenceNumber = frameSeq
                        // Counts the 12-byte header of every packet, so 3 packets carrying 3300
                        // bytes add 3336.
                        bytesReadInWindow += (totalPackets * 12L + assembled.size.toLong())
                        framesInWindow++

                        lastFrameTimeMs = nowMs
                        currentCodecFormat = vHeader.codecFormat
                        totalFramesCount = frameSeq

                        // Latency is an estimate: a fixed 1500 us plus the decoder's last reported
                        // decode cost (negative treated as 0), converted to ms and clamped to [1,
                        // 999]. For example, a 2500 us decode gives 4.0 ms.
                        val decodeTimeUs = NativeDecoder.lastDecodeCostUs.coerceAtLeast(0L)
                        val pipelineDelayUs = 1500L + decodeTimeUs
                        lastLatencyMs = (pipelineDelayUs.toFloat() / 1000f).coerceIn(1f, 999f)
                    }

                    // Every key frame is logged; other frames are logged only when seq is a
                    // multiple of 100.
                    if (isKeyframe) {
                        AppLogger.i(TAG, "UDP Keyframe (IDR) #$frameSeq reassembled (${assembled.size / 1024}KB, $totalPackets pkts)")
                    } else if (frameSeq % 100L == 0L) {
                        AppLogger.d(TAG, "UDP Frame #$frameSeq reassembled (${assembled.size / 1024}KB, $totalPackets pkts)")
                    }
                    // Called on the UDP coroutine outside statsLock, so a slow consumer delays the
                    // next receive but does not block snapshot readers.
                    onFrameReceived(vHeader, assembled)
                }
            }
        } catch (e: Exception) {
            // As in the touch loop, failures after stop or a transport change are not logged.
            if (isActive && currentTransport === transport) {
                AppLogger.w(TAG, "UDP stream receiver loop exited: ${e.message}")
            }
        }
    }

    /**
     * Clears the session counters under statsLock; start calls it, and stop calls it again at its
     * end.
     */
    private fun resetStats() {
        synchronized(statsLock) {
            lastStatsTimeMs = SystemClock.elapsedRealtime()
            bytesReadInWindow = 0
            framesInWindow = 0
            lastSequenceNumber = -1
            expectedPacketsCount = 0
            lostPacketsCount = 0
            lastFrameTimeMs = 0
            lastLatencyMs = 0f
            minClockDeltaUs = Long.MAX_VALUE
            lastClockSyncRealtimeMs = 0L
        }
    }

    /**
     * Builds one metrics sample from the counters gathered since the previous call, then zeroes
     * the per-window byte and frame counts while loss totals persist. windowElapsedSec is the
     * caller's measured window length; a value of 0 or less yields no counter-based bitrate or
     * fps. For example, 450000 bytes and 30 frames in 1.5 s give 2.40 Mbps and 20.0 fps.
     */
    fun snapshotAndResetWindow(windowElapsedSec: Float): StreamMetricsSnapshot {
        val now = SystemClock.elapsedRealtime()
        return synchronized(statsLock) {
            // Real-time connection health check:
            // Connected = recent frame + not "stuck freeze"
            // Frozen    = ≥3s with no new frame (silence / network freeze)
            val recentlyHadFrame = now - lastFrameTimeMs < 1000 && framesInWindow > 0
            val relativelyStable = now - lastFrameTimeMs < 3000 && totalFramesCount > 0

            // When this window has no frames, a frame less than 2 s old reports 0.05 Mbps, and one
            // less than 1.8 s old reports 1.0 fps, instead of 0, so a short stall does not read as
            // a dead stream. Beyond those ages both drop to 0.
            val bitrateMbps = if (recentlyHadFrame && windowElapsedSec > 0f) {
                (bytesReadInWindow * 8f) / (1_000_000f * windowElapsedSec)
            } else if (relativelyStable && now - lastFrameTimeMs < 2000) {
                0.05f // Give it a leisurely sign of life if stuck within last 2s
            } else {
                0f
            }

            val fpsValue = if (recentlyHadFrame && windowElapsedSec > 0f) {
                framesInWindow / windowElapsedSec
            } else if (relativelyStable && now - lastFrameTimeMs < 1800) {
                1.0f 
            } else {
                0f
            }

            // Cumulative since resetStats, not per window; for example, 3 lost of 200 expected
            // gives 1.5%.
            val lossPercent = if (expectedPacketsCount > 0) {
                (lostPacketsCount.toFloat() / expectedPacketsCount.toFloat()) * 100f
            } else 0f

            // Lock latency to 0 if the stream is completely frozen (no recent packets)
            val currentLatency = if (recentlyHadFrame || (relativelyStable && lastLatencyMs > 0.1f)) {
                lastLatencyMs
            } else 0f

            // Each value is rounded by formatting with Locale.US, which always uses a dot so
            // toFloat can parse it back; for example, 23.456 fps becomes 23.5.
            val snapshot = StreamMetricsSnapshot(
                fps = String.format(Locale.US, "%.1f", fpsValue).toFloat(),
                bitrateMbps = String.format(Locale.US, "%.2f", bitrateMbps).toFloat(),
                latencyMs = String.format(Locale.US, "%.1f", currentLatency).toFloat(),
                lossPercent = String.format(Locale.US, "%.2f", lossPercent).toFloat(),
                codecFormat = currentCodecFormat,
                totalFrames = totalFramesCount,
                hasReceivedFramesRecently = relativelyStable
            )
            bytesReadInWindow = 0
            framesInWindow = 0
            lastStatsTimeMs = now
            snapshot
        }
    }

    /**
     * Delegates to the transport, and is false when none is attached.
     */
    fun isConnected(): Boolean = currentTransport?.isConnected == true

    /** Returns time since last frame arrived, or Long.MAX_VALUE if no frame ever received. */
    fun getTimeSinceLastFrameMs(): Long {
        // Read once, so the zero check and the subtraction use the same value.
        val lastMs = lastFrameTimeMs
        return if (lastMs > 0L) SystemClock.elapsedRealtime() - lastMs else Long.MAX_VALUE
    }
    
    // ── TCP handshake announcing the UDP listen port ────────────────
    // Sends a command frame (type 11) carrying JSON:
    // {"protoVer":1,"role":"client","deviceId":"...","deviceName":"...","udpPort":...,"capsJson":"..."}
    private fun sendTcpHandshakeAndUdpPort(transport: TcpStreamTransport) {
        // Failures are logged and swallowed. The payload is UTF-8 JSON whose byte length goes in
        // the header's dataLen. deviceId is NET_ followed by the model with spaces replaced by
        // underscores; for example, model ABC 12 gives NET_ABC_12.
        try {
            val localUdpPort = transport.localUdpPort
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            val capabilitiesJson = CodecCapabilityUtil.getCapabilitiesJson()
            
            val jsonInfo = JSONObject().apply {
                put("protoVer", 1)
                put("role", "client")
                put("deviceId", "NET_${Build.MODEL.replace(" ", "_")}")
                put("deviceName", deviceName)
                put("udpPort", localUdpPort)
                put("capsJson", capabilitiesJson)
            }

            val payloadBytes = jsonInfo.toString().toByteArray(Charsets.UTF_8)
            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)

            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)                        // seq = 0
            // Outgoing header timestamps are wall-clock microseconds from currentTimeMillis, not
            // the elapsedRealtime clock used on the receive side.
            headerBuf.putLong(System.currentTimeMillis() * 1000L) // tsUs
            headerBuf.putInt(payloadBytes.size)        // dataLen
            headerBuf.put(0.toByte())                  // codec = 0
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_HANDSHAKE.toByte())
            headerBuf.putShort(0) // flags = 0

            // Header and payload are written under writeLock as one unit, so a touch frame or
            // heartbeat from another coroutine cannot land between them.
            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(payloadBytes)
                outStream.flush()
            }
            AppLogger.i(TAG, "Step 3.1/3.2: Sent TCP Handshake & announced local UDP port $localUdpPort ($deviceName)")
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send TCP handshake: ${e.message}")
        }
    }

    /**
     * Sends a fixed 4-byte payload: cmd and param truncated to their low byte, then two zero
     * bytes; for example, param 300 is sent as 44. Returns false when there is no transport or the
     * write throws, and the exception is not rethrown.
     */
    fun sendControlCommand(cmd: Int, param: Int = 0): Boolean {
        val transport = currentTransport ?: return false
        return try {
            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)                        // seq
            headerBuf.putLong(System.currentTimeMillis() * 1000L) // tsUs
            headerBuf.putInt(4)                        // dataLen = 4
            headerBuf.put(0.toByte())                  // codec = 0
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_CONTROL.toByte())
            headerBuf.putShort(0)                      // flags

            val payloadBuf = ByteArray(4)
            payloadBuf[0] = (cmd and 0xFF).toByte()
            payloadBuf[1] = (param and 0xFF).toByte()

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(payloadBuf)
                outStream.flush()
            }
            AppLogger.i(TAG, "Sent control command to PC: cmd=$cmd, param=$param")
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send control command: ${e.message}")
            false
        }
    }

    /**
     * Sends a select-target command (inner command 7) with a JSON body.
     * hwnd is only included when non-zero, monitorIndex only when non-negative.
     */
    fun sendSelectWgcTarget(mode: String, hwnd: Long? = null, monitorIndex: Int? = null): Boolean {
        // The body is one command byte followed by UTF-8 JSON, so dataLen is 1 plus the JSON
        // length. For example, mode x produces {"mode":"x"} of 12 bytes, giving a dataLen of 13.
        val transport = currentTransport ?: return false
        return try {
            val json = JSONObject().apply {
                put("mode", mode)
                if (hwnd != null && hwnd != 0L) put("hwnd", hwnd)
                if (monitorIndex != null && monitorIndex >= 0) put("monitorIndex", monitorIndex)
            }
            val payload = json.toString().toByteArray(Charsets.UTF_8)
            val innerLen = 1 + payload.size
            val body = ByteArray(innerLen)
            body[0] = VideoFrameHeader.CMD_SELECT_WGC_TARGET.toByte()
            System.arraycopy(payload, 0, body, 1, payload.size)

            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)
            headerBuf.putLong(System.currentTimeMillis() * 1000L)
            headerBuf.putInt(innerLen)
            headerBuf.put(0.toByte())
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_CONTROL.toByte())
            headerBuf.putShort(0)

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(body)
                outStream.flush()
            }
            AppLogger.i(TAG, "Sent select WGC target to PC: $json")
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send select WGC target: ${e.message}")
            false
        }
    }

    /**
     * These are thin wrappers over sendControlCommand with param 0. The boolean reports only
     * whether the write succeeded, not whether a reply will arrive.
     */
    fun requestWgcList(): Boolean {
        return sendControlCommand(VideoFrameHeader.CMD_REQUEST_WGC_LIST, 0)
    }

    fun requestAppList(): Boolean {
        return sendControlCommand(VideoFrameHeader.CMD_REQUEST_APP_LIST, 0)
    }

    /**
     * Uses the same framing as sendSelectWgcTarget: a command byte plus the raw UTF-8 appId, with
     * no length prefix or terminator beyond the header's dataLen.
     */
    fun sendLaunchApp(appId: String): Boolean {
        val transport = currentTransport ?: return false
        return try {
            val payload = appId.toByteArray(Charsets.UTF_8)
            val innerLen = 1 + payload.size
            val body = ByteArray(innerLen)
            body[0] = VideoFrameHeader.CMD_LAUNCH_APP.toByte()
            System.arraycopy(payload, 0, body, 1, payload.size)

            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)
            headerBuf.putLong(System.currentTimeMillis() * 1000L)
            headerBuf.putInt(innerLen)
            headerBuf.put(0.toByte())
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_CONTROL.toByte())
            headerBuf.putShort(0)

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(body)
                outStream.flush()
            }
            AppLogger.i(TAG, "Sent launch app command to PC: appId=$appId")
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send launch app command: ${e.message}")
            false
        }
    }

    /**
     * jsonPayload is sent as given, after the command byte, without being parsed or checked.
     */
    fun sendUiaAction(jsonPayload: String): Boolean {
        val transport = currentTransport ?: return false
        return try {
            val jsonBytes = jsonPayload.toByteArray(Charsets.UTF_8)
            val innerLen = 1 + jsonBytes.size
            val body = ByteArray(innerLen)
            body[0] = VideoFrameHeader.CMD_UIA_ACTION.toByte()
            System.arraycopy(jsonBytes, 0, body, 1, jsonBytes.size)

            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)                        // seq
            headerBuf.putLong(System.currentTimeMillis() * 1000L) // tsUs
            headerBuf.putInt(innerLen)                 // dataLen = 1 + jsonBytes.size
            headerBuf.put(0.toByte())                  // codec = 0
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_CONTROL.toByte())
            headerBuf.putShort(0)                      // flags

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(body)
                outStream.flush()
            }
            AppLogger.i(TAG, "Sent UIA action to PC: $jsonPayload")
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send UIA action: ${e.message}")
            false
        }
    }

    /**
     * Enqueues a touch event for asynchronous sending on the dedicated [touchSenderJob].
     * A queued event with action 1 for the same pointer and flags is replaced instead of appended.
     */
    fun sendTouchEvent(action: Int, pointerId: Int, normX: Float, normY: Float, pressure: Float = 1.0f, flags: Int = 0): Boolean {
        // Returns true once the event is queued, not once it is sent; write errors appear only in
        // the sender loop's log. Without a transport, the event is dropped and false is returned.
        if (currentTransport == null) return false
        val now = System.currentTimeMillis()
        val newEvent = QueuedTouchEvent(action, pointerId, normX, normY, pressure, flags, now)

        synchronized(touchQueueLock) {
            // Coalescing example: with [down p0, move p0] queued, a new move for p0 gives [down
            // p0, move p0'], so the newer position replaces the older one in place and keeps its
            // order relative to other events.
            if (action == VideoFrameHeader.TOUCH_ACTION_MOVE) {
                // Replace the latest queued action-1 event for this exact pointer instead of
                // appending another one, to reduce the number of frames sent.
                val existingMoveIdx = pendingTouchEvents.indexOfLast {
                    it.action == VideoFrameHeader.TOUCH_ACTION_MOVE && it.pointerId == pointerId && it.flags == flags
                }
                if (existingMoveIdx >= 0) {
                    pendingTouchEvents[existingMoveIdx] = newEvent
                } else {
                    // When the sender falls behind, the 64-entry cap drops the oldest event, which
                    // may be a down or an up.
                    if (pendingTouchEvents.size >= 64) {
                        pendingTouchEvents.removeFirst()
                    }
                    pendingTouchEvents.addLast(newEvent)
                }
            } else {
                // Other actions: append to queue, but drop oldest if exceeding 64 events
                if (pendingTouchEvents.size >= 64) {
                    pendingTouchEvents.removeFirst()
                }
                pendingTouchEvents.addLast(newEvent)
            }
        }
        // trySend on a conflated channel never suspends and needs no free room, so this method can
        // be called from any thread.
        touchWakeSignal.trySend(Unit)
        return true
    }

    /**
     * Sends a browser control command.
     *
     * @param jsonStr JSON payload
     */
    fun sendBrowserControl(jsonStr: String): Boolean {
        // Sends the browser-state frame type with the raw UTF-8 JSON as the whole payload and no
        // command byte. Unlike most senders, it does not log a success.
        val transport = currentTransport ?: return false
        return try {
            val payloadBytes = jsonStr.toByteArray(Charsets.UTF_8)
            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)

            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)                        // seq
            headerBuf.putLong(System.currentTimeMillis() * 1000L) // tsUs
            headerBuf.putInt(payloadBytes.size)        // dataLen
            headerBuf.put(0.toByte())                  // codec = 0
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_BROWSER_STATE.toByte())
            headerBuf.putShort(0)                      // flags

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(payloadBytes)
                outStream.flush()
            }
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send browser control: ${e.message}")
            false
        }
    }

    /**
     * Sends a single microphone audio chunk to the PC.
     *
     * Each chunk is wrapped in a 24-byte stream frame:
     *   - codec = 0
     *   - type  = 6
     *   - timestamp = the given timestamp in microseconds
     *
     * @param pcmData PCM audio bytes
     * @param length  actual length of valid bytes
     * @param seq     chunk sequence number (low 32 bits are sent)
     */
    fun sendMicAudioFrame(pcmData: ByteArray, length: Int, seq: Long, timestampUs: Long): Boolean {
        // length must not exceed pcmData.size; if it does, the write throws and the method returns
        // false.
        val transport = currentTransport ?: return false
        // An empty or negative-length chunk is refused before anything is written.
        if (length <= 0) return false
        return try {
            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)

            headerBuf.putInt(VideoFrameHeader.MAGIC)
            // Only the low 32 bits of seq fit in the header; for example, 4294967297 is sent as 1.
            headerBuf.putInt((seq and 0xFFFFFFFFL).toInt())
            headerBuf.putLong(timestampUs)            // client timestamp
            headerBuf.putInt(length)
            headerBuf.put(0.toByte())                 // codec = 0
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_MIC_AUDIO.toByte())
            headerBuf.putShort(0)

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.write(pcmData, 0, length)
                outStream.flush()
            }
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send mic audio frame: ${e.message}")
            false
        }
    }

    /**
     * Sends a heartbeat ping frame.
     */
    fun sendHeartbeatFrame(magic: Int = VideoFrameHeader.HEARTBEAT_MAGIC_PING): Boolean {
        // Header and 4-byte magic go out from one 28-byte buffer in a single write. A false return
        // ends the TCP heartbeat loop started in start.
        val transport = currentTransport ?: return false
        return try {
            val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE + 4).order(ByteOrder.BIG_ENDIAN)

            headerBuf.putInt(VideoFrameHeader.MAGIC)
            headerBuf.putInt(0)                        // seq
            headerBuf.putLong(System.currentTimeMillis() * 1000L) // tsUs
            headerBuf.putInt(4)                        // dataLen = 4
            headerBuf.put(0.toByte())                  // codec = 0
            headerBuf.put(VideoFrameHeader.FRAME_TYPE_HEARTBEAT.toByte())
            headerBuf.putShort(0)                      // flags = 0
            headerBuf.putInt(magic)                    // heartbeat magic (0x50494E47 "PING")

            synchronized(writeLock) {
                val outStream = transport.outputStream
                outStream.write(headerBuf.array())
                outStream.flush()
            }
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to send heartbeat frame: ${e.message}")
            false
        }
    }

    /**
     * Every step tolerates jobs and a transport that are already null, so calling stop twice, or
     * before any start, is harmless.
     */
    fun stop() {
        touchSenderJob?.cancel()
        touchSenderJob = null
        // Queued touch events are discarded, not flushed.
        synchronized(touchQueueLock) {
            pendingTouchEvents.clear()
        }

        heartbeatSenderJob?.cancel()
        heartbeatSenderJob = null

        udpReceiveJob?.cancel()
        udpReceiveJob = null

        demuxJob?.cancel()
        demuxJob = null

        val toClose = currentTransport
        // Cleared before closing, so loops that then fail on the closed stream see they are no
        // longer current and skip their warning logs.
        currentTransport = null
        // Closing under writeLock waits for any frame being written to finish, so close never cuts
        // a frame in half.
        synchronized(writeLock) {
            try {
                toClose?.close()
            } catch (e: Exception) {
                // Ignore close errors
            }
        }

        // Zero makes isHeartbeatAlive false until the next start primes it again.
        lastHeartbeatTimeMs = 0

        // Clear chunk reassembly state to prevent corruption on reconnect
        chunkReassemblyBuffer.reset()
        currentChunkFirstHeader = null

        resetStats()
    }
}
