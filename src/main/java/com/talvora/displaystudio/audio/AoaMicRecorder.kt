package com.talvora.displaystudio.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import androidx.core.content.ContextCompat
import com.talvora.displaystudio.util.AppLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Microphone capture pipeline.
 *
 * Reads 1920-byte (20ms) PCM chunks and forwards them immediately via
 * [onPcmFrameCaptured], together with a frame sequence number and a
 * timestamp in microseconds.
 */
class AoaMicRecorder(
    private val sampleRate: Int = 48000,
    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
    private val onPcmFrameCaptured: (pcmData: ByteArray, length: Int, sequence: Long, presentationTimeUs: Long) -> Unit
) {
    companion object {
        private const val TAG = "AoaMicRecorder"
        // 20ms per chunk @ 48kHz mono 16-bit = 1920 bytes
        private const val FRAME_DURATION_MS = 20
        /**
         * 48000 samples/s × 0.020 s × 2 bytes × 1 channel = 1920.
         */
        private const val FRAME_BUFFER_BYTES = 1920
    }

    private val isRecording = AtomicBoolean(false)
    private var recordThread: Thread? = null
    @Volatile
    private var audioRecord: AudioRecord? = null

    private var frameSeq: Long = 0L

    fun hasPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
    }

    @Suppress("MissingPermission")
    @Synchronized
    fun start(context: Context): Boolean {
        // Already running counts as success, and the existing thread and sequence carry on.
        if (isRecording.get()) return true

        if (!hasPermission(context)) {
            AppLogger.w(TAG, "Cannot start mic recording: RECORD_AUDIO permission not granted")
            return false
        }

        return try {
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // Zero or a negative error code means the rate, channel or format combination is
            // unsupported.
            if (minBufferSize <= 0) {
                AppLogger.e(TAG, "AudioRecord minBufferSize invalid: $minBufferSize")
                return false
            }

            // Use 2× minimum for stability, at least 4096
            val bufferSizeInBytes = (minBufferSize * 2).coerceAtLeast(4096)

            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSizeInBytes
            )

            if (record.state != AudioRecord.STATE_INITIALIZED) {
                AppLogger.e(TAG, "AudioRecord failed to initialize")
                record.release()
                return false
            }

            record.startRecording()
            audioRecord = record
            isRecording.set(true)
            // The sequence restarts at 0 on every start.
            frameSeq = 0L

            recordThread = Thread({
                // This applies to the calling thread, so it has to run inside the recording
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
                AppLogger.i(TAG, "AoaMicRecorder thread started (48kHz Mono 16-bit PCM, chunk=${FRAME_BUFFER_BYTES}B)")

                val frameBuf = ByteArray(FRAME_BUFFER_BYTES)

                // A quick stop and start gives a new recorder; this thread then leaves its loop.
                while (isRecording.get() && audioRecord === record) {
                    // Accumulate exactly one 20ms chunk
                    var filled = 0
                    // A chunk may end short on a read error, a zero read or a stop. The callback
                    // receives the actual length through filled.
                    while (filled < FRAME_BUFFER_BYTES && isRecording.get()) {
                        val read = record.read(frameBuf, filled, FRAME_BUFFER_BYTES - filled)
                        if (read > 0) {
                            filled += read
                        } else {
                            // Other non-positive results end the chunk without logging.
                            if (read == AudioRecord.ERROR_BAD_VALUE || read == AudioRecord.ERROR_INVALID_OPERATION) {
                                AppLogger.w(TAG, "AudioRecord read error: $read")
                            }
                            break
                        }
                    }
                    // Nothing is delivered for an empty read or after stop has cleared the flag.
                    if (filled <= 0 || !isRecording.get()) continue

                    // Immediately deliver this chunk — no aggregation
                    val presentationTimeUs = System.currentTimeMillis() * 1000L  // μs since epoch
                    // frameBuf is reused for every chunk, so the callback must consume or copy the
                    // bytes before returning. The timestamp is wall-clock milliseconds scaled to
                    // microseconds, so its resolution is 1ms.
                    val seq = frameSeq++

                    onPcmFrameCaptured(frameBuf, filled, seq, presentationTimeUs)
                }
                // Released only here, after the last read, never under a read in progress.
                record.release()
                AppLogger.i(TAG, "AoaMicRecorder thread terminated")
            }, "AoaMicRecorderThread")

            // A daemon thread does not keep the JVM from exiting.
            recordThread?.isDaemon = true
            recordThread?.start()

            AppLogger.i(TAG, "AoaMicRecorder successfully started")
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to start AoaMicRecorder: ${e.message}", e)
            stop()
            false
        }
    }

    @Synchronized
    fun stop() {
        // The thread is not joined. stop() ends a blocked read, and the thread leaves its loop the
        // next time it checks isRecording, then releases the recorder.
        if (!isRecording.getAndSet(false)) return

        try {
            audioRecord?.let { record ->
                if (record.state == AudioRecord.STATE_INITIALIZED) {
                    record.stop()
                }
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Exception while releasing AudioRecord: ${e.message}")
        } finally {
            audioRecord = null
        }

        try {
            recordThread?.interrupt()
            recordThread = null
        } catch (e: Exception) {}

        AppLogger.i(TAG, "AoaMicRecorder stopped")
    }

    fun isRunning(): Boolean = isRecording.get()
}
