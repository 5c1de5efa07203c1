/*
 * Reads a framed byte stream from a transport until end of stream, an I/O error or coroutine
 * cancellation, and routes each frame to the demuxer. Each frame is found by scanning for a
 * four-byte magic, followed by a 20-byte big-endian header and the payload. Control frames are
 * answered on the same transport or passed on as strings or bytes to optional demuxer callbacks.
 * Video frames update loss, throughput and latency statistics, are reassembled from chunks if
 * split, and go to onFrameReceived. On exit, the reader closes the transport and reports the
 * disconnect only if that transport is still the demuxer's current one.
 */
package com.talvora.displaystudio.aoa

import android.os.SystemClock
import com.talvora.displaystudio.jni.NativeDecoder
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.network.IStreamTransport
import com.talvora.displaystudio.network.TcpStreamTransport
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.CodecCapabilityUtil
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONObject

private const val TAG = "Demuxer"

/**
 * Extracted hot loop for [AoaStreamDemuxer.start]:
 * reads 24-byte frame headers, reassembles chunked frames,
 * handles CAPS/LIST control messages, and dispatches video/audio payloads.
 */
internal suspend fun CoroutineScope.runStreamReader(demuxer: AoaStreamDemuxer, transport: IStreamTransport) {
    AppLogger.i(TAG, "Stream reader coroutine started (type=${transport.transportType.name})")

    // DataInputStream supplies readFully, which blocks until the whole buffer is filled or throws
    // EOFException, so a frame is never half-read.
    val inputStream = DataInputStream(transport.inputStream)
    // Header remainder after the 4 magic bytes
    val header20Bytes = ByteArray(20)
    // One buffer is reused for every frame, and clear() rewinds it before each parse.
    val headerBuf = ByteBuffer.wrap(header20Bytes).order(ByteOrder.BIG_ENDIAN)

    try {
        // isActive is checked only between frames, so a reader blocked inside read or readFully
        // stops only when data arrives or the stream ends or fails.
        while (isActive) {
            // SYNC RESILIENCE: Byte-scanning for MAGIC 'HZMI' (0x48 0x5A 0x4D 0x49)
            val b0 = inputStream.read()
            // A negative value means end of stream, which leaves the loop normally and runs the
            // finally block.
            if (b0 < 0) break
            // Any mismatch restarts the scan at the next byte, so garbage between frames is
            // skipped one byte at a time.
            if (b0 != 0x48) continue

            val b1 = inputStream.read()
            if (b1 < 0) break
            if (b1 != 0x5A) continue

            val b2 = inputStream.read()
            if (b2 < 0) break
            if (b2 != 0x4D) continue

            val b3 = inputStream.read()
            if (b3 < 0) break
            if (b3 != 0x49) continue

            inputStream.readFully(header20Bytes)

            headerBuf.clear()
            // The masking reads the sequence as unsigned: bytes FF FF FF FF give -1 as an Int and
            // 4294967295 as a Long.
            val currentSeqNumber = headerBuf.getInt().toLong() and 0xFFFFFFFFL
            val timestampUs = headerBuf.getLong()
            val payloadSize = headerBuf.getInt()
            // Both single-byte fields are masked to the range 0..255 so values at or above 0x80 do
            // not become negative.
            val codecFormatId = headerBuf.get().toInt() and 0xFF
            val frameType = headerBuf.get().toInt() and 0xFF
            val chunkFlags = headerBuf.getShort()

            // Empty payloads are only valid for CAPS (10) and heartbeat (21) frames
            if (payloadSize < 0 || payloadSize > AoaStreamDemuxer.MAX_PAYLOAD_SIZE || (payloadSize == 0 && frameType != VideoFrameHeader.FRAME_TYPE_CAPS && frameType != VideoFrameHeader.FRAME_TYPE_HEARTBEAT)) {
                AppLogger.w(TAG, "Invalid payload length: $payloadSize B (Seq=$currentSeqNumber, type=$frameType), dropping frame")
                continue
            }

            // Zero-length CAPS and heartbeat frames get an empty array, so the handlers below
            // never see null.
            val payloadData = if (payloadSize > 0) ByteArray(payloadSize) else ByteArray(0)
            if (payloadSize > 0) {
                inputStream.readFully(payloadData)
            }

            // The chunk flags travel in the reserved field, and the header's chunk properties are
            // read from this object further down.
            val parsedFrameHeader = VideoFrameHeader(
                magic = VideoFrameHeader.MAGIC,
                seq = currentSeqNumber,
                sendTimestampUs = timestampUs,
                payloadLen = payloadSize,
                codecFormat = CodecFormat.fromId(codecFormatId),
                frameType = frameType,
                reserved = chunkFlags
            )

            // Mark activity on any valid received packet/control frame (serves as a heartbeat)
            demuxer.lastHeartbeatTimeMs = SystemClock.elapsedRealtime()

            when (frameType) {
                VideoFrameHeader.FRAME_TYPE_HEARTBEAT -> {
                    // Only the first four bytes are read as a big-endian int, and any extra
                    // payload is ignored. Only a ping gets a pong, so a pong from the peer
                    // produces no reply.
                    if (payloadSize >= 4) {
                        val heartbeatMagic = ByteBuffer.wrap(payloadData, 0, 4).order(ByteOrder.BIG_ENDIAN).int
                        if (heartbeatMagic == VideoFrameHeader.HEARTBEAT_MAGIC_PING) {
                            demuxer.sendHeartbeatFrame(VideoFrameHeader.HEARTBEAT_MAGIC_PONG)
                        }
                    }
                }
                VideoFrameHeader.FRAME_TYPE_CAPS -> {
                    AppLogger.i(TAG, "Received CAPS query from PC, replying with device capabilities JSON")
                    try {
                        val capsJson = CodecCapabilityUtil.getCapabilitiesJson()
                        val capsBytes = capsJson.toByteArray(Charsets.UTF_8)
                        // A separate buffer is used here, so the reader's shared header buffer is
                        // left untouched. It holds sequence 0, the wall clock in microseconds,
                        // codec byte 0 and the CAPS type.
                        val headerBuf = ByteBuffer.allocate(VideoFrameHeader.HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
                        headerBuf.putInt(VideoFrameHeader.MAGIC)
                        headerBuf.putInt(0)
                        headerBuf.putLong(System.currentTimeMillis() * 1000L)
                        headerBuf.putInt(capsBytes.size)
                        headerBuf.put(0.toByte())
                        headerBuf.put(VideoFrameHeader.FRAME_TYPE_CAPS.toByte())
                        headerBuf.putShort(0)

                        // Header and JSON body are written under writeLock, so no other writer
                        // holding the lock can interleave bytes between them.
                        synchronized(demuxer.writeLock) {
                            val outputStream = transport.outputStream
                            outputStream.write(headerBuf.array())
                            outputStream.write(capsBytes)
                            outputStream.flush()
                        }
                        AppLogger.i(TAG, "Successfully replied CAPS response to PC (${capsBytes.size} bytes)")
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Error replying CAPS response: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_HANDSHAKE -> {
                    try {
                        val jsonStr = String(payloadData, Charsets.UTF_8)
                        val json = JSONObject(jsonStr)
                        // The defaults apply when a key is absent. A udpPort of 0 is treated as
                        // "not given" and leaves the transport's port unchanged.
                        val protoVer = json.optInt("protoVer", 1)
                        val hostname = json.optString("deviceName", "PC")
                        val serverUdpPort = json.optInt("udpPort", 0)

                        // Only a TCP transport records the UDP port. Other transports ignore it.
                        if (transport is TcpStreamTransport && serverUdpPort > 0) {
                            transport.remoteServerUdpPort = serverUdpPort
                        }
                        
                        AppLogger.i(TAG, "Step 3.1/3.2: Verified Server Handshake (protoVer=$protoVer, host='$hostname', serverUdpPort=$serverUdpPort)")

                        // The handshake may carry the WGC and app lists inline. Empty or absent
                        // strings skip the callbacks.
                        val wgcListJson = json.optString("wgcListJson", "")
                        if (wgcListJson.isNotEmpty()) {
                            demuxer.onWgcListReceived?.invoke(wgcListJson)
                        }

                        val appsListJson = json.optString("appsListJson", "")
                        if (appsListJson.isNotEmpty()) {
                            demuxer.onAppListReceived?.invoke(appsListJson)
                        }

                        val streamSource = json.optString("streamSource", "")
                        // The whole handshake JSON is forwarded as stream state if isSending is
                        // present with any value, even false.
                        val isSending = json.has("isSending")
                        if (streamSource.isNotEmpty() || isSending) {
                            demuxer.onStreamStateReceived?.invoke(jsonStr)
                        }
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse server handshake JSON: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_UDP_ANNOUNCE -> {
                    // This continue applies to the outer while, so any announcement whose payload
                    // is not exactly two bytes is dropped.
                    if (payloadData.size != 2) continue
                    if (transport is TcpStreamTransport) {
                        // The two bytes form a big-endian port, so 0x1F 0x90 gives 8080.
                        val announcedUdpPort = ((payloadData[0].toInt() and 0xFF) shl 8) or (payloadData[1].toInt() and 0xFF)
                        transport.remoteServerUdpPort = announcedUdpPort
                        AppLogger.i(TAG, "Step 3.2: Received explicit Server UDP port announcement: $announcedUdpPort")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_WGC_LIST -> {
                    try {
                        val jsonStr = String(payloadData, Charsets.UTF_8)
                        demuxer.onWgcListReceived?.invoke(jsonStr)
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse WGC list JSON: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_APP_LIST -> {
                    try {
                        val jsonStr = String(payloadData, Charsets.UTF_8)
                        demuxer.onAppListReceived?.invoke(jsonStr)
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse app list JSON: ${e.message}")
                    }
                }
                // The icons bundle is passed as raw bytes without any decoding here.
                VideoFrameHeader.FRAME_TYPE_APP_ICONS -> {
                    try {
                        demuxer.onAppIconsReceived?.invoke(payloadData)
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse app icons bundle: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_STREAM_STATE -> {
                    try {
                        val jsonStr = String(payloadData, Charsets.UTF_8)
                        demuxer.onStreamStateReceived?.invoke(jsonStr)
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse stream state JSON: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_BROWSER_STATE -> {
                    try {
                        val jsonStr = String(payloadData, Charsets.UTF_8)
                        demuxer.onBrowserStateReceived?.invoke(jsonStr)
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse browser state JSON: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_UIA_PAGE -> {
                    try {
                        val jsonStr = String(payloadData, Charsets.UTF_8)
                        AppLogger.i(TAG, "Received UIA Page JSON (${payloadData.size}B)")
                        demuxer.onUiaPageReceived?.invoke(jsonStr)
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Failed to parse UIA Page JSON: ${e.message}")
                    }
                }
                VideoFrameHeader.FRAME_TYPE_AUDIO -> {
                    demuxer.onAudioFrameReceived?.invoke(parsedFrameHeader, payloadData)
                }
                else -> {
                    // Update network receive metrics
                    if (demuxer.lastSequenceNumber < 0) {
                        // A negative lastSequenceNumber marks the first video frame, which counts
                        // as one expected packet with no loss.
                        demuxer.expectedPacketsCount = 1
                    } else if (currentSeqNumber > demuxer.lastSequenceNumber) {
                        // Example: previous 10 and current 14 give a gap of 4, so 3 frames are
                        // counted lost and expected grows by 4. A current sequence at or below the
                        // previous one changes no counters but still replaces lastSequenceNumber.
                        val currentGap = currentSeqNumber - demuxer.lastSequenceNumber
                        if (currentGap > 1) {
                            val missed = currentGap - 1
                            demuxer.lostPacketsCount += missed
                            AppLogger.w(TAG, "Packet gap: prev #${demuxer.lastSequenceNumber} -> curr #$currentSeqNumber (lost $missed frames)")
                        }
                        demuxer.expectedPacketsCount += currentGap
                    }
                    demuxer.lastSequenceNumber = currentSeqNumber

                    val nowMs = SystemClock.elapsedRealtime()
                    synchronized(demuxer.statsLock) {
                        // Bytes include the header size, so the counted throughput covers framing
                        // as well as payload.
                        demuxer.bytesReadInWindow += (payloadSize + VideoFrameHeader.HEADER_SIZE).toLong()
                        demuxer.framesInWindow++
                        demuxer.lastFrameTimeMs = nowMs
                        demuxer.currentCodecFormat = parsedFrameHeader.codecFormat
                        // The total is taken from the sender's sequence number, not counted
                        // locally.
                        demuxer.totalFramesCount = currentSeqNumber

                        val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
                        if (timestampUs > 0) {
                            // Sender and receiver clocks differ, so this raw delta includes an
                            // unknown offset. The smallest delta seen so far serves as the
                            // zero-transit baseline.
                            val instantDelta = nowUs - timestampUs
                            if (demuxer.minClockDeltaUs == Long.MAX_VALUE || instantDelta < demuxer.minClockDeltaUs) {
                                demuxer.minClockDeltaUs = instantDelta
                            } else if (nowMs - demuxer.lastClockSyncRealtimeMs > 30_000L) {
                                demuxer.minClockDeltaUs = (demuxer.minClockDeltaUs * 0.99 + instantDelta * 0.01).toLong()
                                demuxer.lastClockSyncRealtimeMs = nowMs
                            }

                            // Example: baseline 5000 µs, instant 5600 µs, decode cost 1200 µs
                            // gives (600 + 800 + 1200) / 1000 = 2.6 ms, clamped to 1..999.
                            val relativeDeltaUs = (instantDelta - demuxer.minClockDeltaUs).coerceAtLeast(0L)
                            val decodeUs = NativeDecoder.lastDecodeCostUs.coerceAtLeast(0L)
                            // Relative transit delta plus a fixed 800 µs allowance and the last decode cost
                            demuxer.lastLatencyMs = ((relativeDeltaUs + 800L + decodeUs) / 1000.0f).coerceIn(1f, 999f)
                        }
                    }

                    if (frameType == VideoFrameHeader.FRAME_TYPE_CONFIG) {
                        AppLogger.i(TAG, "Config frame (SPS/PPS) #$currentSeqNumber, size: ${payloadSize}B")
                    } else if (frameType == VideoFrameHeader.FRAME_TYPE_KEY) {
                        AppLogger.i(TAG, "Keyframe (IDR) #$currentSeqNumber, size: ${payloadSize / 1024}KB")
                    } else if (currentSeqNumber % 100L == 0L) {
                        AppLogger.d(TAG, "Frame received #$currentSeqNumber | ${payloadSize / 1024}KB")
                    }

                    if (parsedFrameHeader.isChunk) {
                        // Chunk 0 starts a new frame: it discards any unfinished reassembly and
                        // keeps this header for the whole frame.
                        if (parsedFrameHeader.chunkIndex == 0) {
                            demuxer.chunkReassemblyBuffer.reset()
                            demuxer.currentChunkFirstHeader = parsedFrameHeader
                        }
                        demuxer.chunkReassemblyBuffer.write(payloadData)

                        if (parsedFrameHeader.isLastChunk) {
                            // The delivered frame carries the first chunk's sequence, timestamp
                            // and type with the combined length. If chunk 0 never arrived, the
                            // last chunk's header is used over whatever bytes were collected.
                            val firstHeader = demuxer.currentChunkFirstHeader ?: parsedFrameHeader
                            val reassembledPayload = demuxer.chunkReassemblyBuffer.toByteArray()
                            demuxer.chunkReassemblyBuffer.reset()
                            val reassembledHeader = firstHeader.copy(payloadLen = reassembledPayload.size)
                            demuxer.currentChunkFirstHeader = null
                            demuxer.onFrameReceived(reassembledHeader, reassembledPayload)
                        }
                    } else {
                        // An unchunked video frame discards any partly reassembled frame before it
                        // is delivered.
                        demuxer.chunkReassemblyBuffer.reset()
                        demuxer.currentChunkFirstHeader = null
                        demuxer.onFrameReceived(parsedFrameHeader, payloadData)
                    }
                }
            }
        }
    } catch (e: IOException) {
        // EOFException from readFully lands here, while a clean end of stream at the magic scan
        // exits through break.
        AppLogger.e(TAG, "Stream transport error (timeout or EOF): ${e.message}")
    } finally {
        AppLogger.w(TAG, "Stream reader loop terminated")
        // If a newer transport has already replaced this one, nothing is closed or reported, so a
        // stale reader cannot tear down the new connection.
        if (demuxer.currentTransport === transport) {
            // The type is captured before currentTransport is cleared, so onDisconnected can still
            // report which transport ended.
            val type = transport.transportType
            demuxer.currentTransport = null
            synchronized(demuxer.writeLock) {
                // Closing under writeLock keeps it from happening while another writer holds the
                // lock. Errors from close are ignored so onDisconnected still runs.
                try { transport.close() } catch (_: Exception) {}
            }
            demuxer.onDisconnected?.invoke(type)
        }
    }
}
