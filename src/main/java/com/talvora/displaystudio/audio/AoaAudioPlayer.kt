package com.talvora.displaystudio.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.talvora.displaystudio.util.AppLogger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Plays PCM pushed through writePcmData. Chunks pass through a bounded queue, and a dedicated
 * thread drains the queue into a streaming AudioTrack.
 */
class AoaAudioPlayer(
    private val sampleRate: Int = 48000,
    private val channelConfig: Int = AudioFormat.CHANNEL_OUT_STEREO,
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
) {
    companion object {
        private const val TAG = "AoaAudioPlayer"
        // Pre-buffer target: 15ms of audio = 2880 bytes at 48kHz stereo 16-bit
        private const val PREBUFFER_TARGET_BYTES = 2880
        // Maximum queue depth
        // Oldest frames dropped when queue reaches this to prevent latency creep
        private const val MAX_QUEUE_SIZE = 15
    }

    private var audioTrack: AudioTrack? = null
    private val isPlaying = AtomicBoolean(false)
    private var playbackThread: Thread? = null

    // Bounded queue of pending PCM chunks
    private val audioQueue = LinkedBlockingQueue<ByteArray>(MAX_QUEUE_SIZE)

    // Master playback volume level (0.0 to 1.0)
    @Volatile
    private var volumeLevel: Float = 1.0f

    @Synchronized
    fun start() {
        if (isPlaying.get()) return

        try {
            // Minimum buffer required by hardware
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat
            )

            // Use 2× hardware minimum, at least 4096 bytes
            val bufferSizeInBytes = (minBufferSize * 2).coerceAtLeast(4096)

            val audioTrackInstance = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build()
                )
                .setBufferSizeInBytes(bufferSizeInBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()

            // The builder can return an unusable track. It is released here and isPlaying stays
            // false, so start can be called again.
            if (audioTrackInstance.state != AudioTrack.STATE_INITIALIZED) {
                AppLogger.e(TAG, "AudioTrack initialization failed state: ${audioTrackInstance.state}")
                audioTrackInstance.release()
                return
            }

            audioTrackInstance.setVolume(volumeLevel)
            audioTrackInstance.play()
            // Set before the thread starts, because the thread reads audioTrack once and exits if
            // it is null.
            audioTrack = audioTrackInstance
            isPlaying.set(true)

            // Clear any stale frames from a previous session
            audioQueue.clear()

            playbackThread = Thread({
                AppLogger.i(TAG, "AudioTrack playback thread started (rate=$sampleRate, buf=$bufferSizeInBytes)")
                val track = audioTrack ?: return@Thread

                // Pre-buffer: accumulate a small amount before writing (15ms).
                var prebufferedBytes = 0
                var prebufferDone = false
                val prebufferChunks = mutableListOf<ByteArray>()

                while (isPlaying.get()) {
                    try {
                        // Short timeout so we don't block when the queue is empty
                        val pcmData = audioQueue.poll(15, TimeUnit.MILLISECONDS)

                        if (!prebufferDone) {
                            // Accumulate a small prebuffer before starting writes
                            if (pcmData != null) {
                                prebufferChunks.add(pcmData)
                                prebufferedBytes += pcmData.size
                            }
                            // Flush once 15ms is held (48000 × 0.015 × 4 bytes = 2880), or once
                            // two or more chunks wait and the queue ran dry. A lone chunk keeps
                            // waiting.
                            if (prebufferedBytes >= PREBUFFER_TARGET_BYTES || (prebufferChunks.size >= 2 && pcmData == null)) {
                                // Flush prebuffer then enter streaming mode
                                for (chunk in prebufferChunks) {
                                    track.write(chunk, 0, chunk.size)
                                }
                                prebufferChunks.clear()
                                prebufferedBytes = 0
                                prebufferDone = true
                            }
                            continue
                        }

                        // The prebuffer list was already flushed and cleared, so only the flag and
                        // counter need resetting.
                        if (pcmData == null) {
                            // Queue ran dry — go back to pre-buffering
                            prebufferDone = false
                            prebufferedBytes = 0
                            continue
                        }

                        // A chunk that arrives while the track is not playing is dropped, not
                        // kept.
                        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                            track.write(pcmData, 0, pcmData.size)
                        }
                    } catch (_: InterruptedException) {
                        // The interrupt from stop wakes poll and ends the loop.
                        break
                    } catch (e: Exception) {
                        AppLogger.w(TAG, "Audio playback write error: ${e.message}")
                    }
                }
                AppLogger.i(TAG, "AudioTrack playback thread finished")
            }, "AoaAudioPlayback")

            playbackThread?.priority = Thread.MAX_PRIORITY
            playbackThread?.start()

            AppLogger.i(TAG, "AoaAudioPlayer started successfully")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to start AoaAudioPlayer: ${e.message}")
        }
    }

    /**
     * Writes decoded PCM data to the audio queue.
     * Drops oldest chunk when queue is full to prevent latency accumulation.
     */
    fun writePcmData(pcmData: ByteArray) {
        if (!isPlaying.get() || pcmData.isEmpty()) return

        // If the queue is full, discard the oldest pending chunk so we stay current
        if (audioQueue.size >= MAX_QUEUE_SIZE) {
            audioQueue.poll()
        }
        audioQueue.offer(pcmData)
    }

    /** Set playback volume. 0.0 = silent, 1.0 = full. */
    fun setVolume(volume: Float) {
        // Stored so that a later start applies it to the new track.
        val clamped = volume.coerceIn(0f, 1f)
        volumeLevel = clamped
        audioTrack?.setVolume(clamped)
    }

    @Synchronized
    fun stop() {
        // getAndSet turns repeated stops into no-ops and ends the playback loop before the track
        // is released.
        if (!isPlaying.getAndSet(false)) return

        audioQueue.clear()
        playbackThread?.interrupt()
        try {
            // The wait is bounded. After 300ms the track is released even if the thread is still
            // running.
            playbackThread?.join(300)
        } catch (e: Exception) {}
        playbackThread = null

        audioTrack?.let { track ->
            try {
                if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop()
                }
                track.release()
            } catch (e: Exception) {
                AppLogger.w(TAG, "AudioTrack release exception: ${e.message}")
            }
        }
        audioTrack = null
        AppLogger.i(TAG, "AoaAudioPlayer stopped and released")
    }
}
