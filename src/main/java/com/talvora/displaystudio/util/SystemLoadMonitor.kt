package com.talvora.displaystudio.util

import android.os.SystemClock

import com.talvora.displaystudio.jni.NativeDecoder

import java.io.File

/**
 * Live machine-load sampler: process CPU from
 * `Process.getElapsedCpuTime()`, GPU from a readable Adreno/Mali sysfs busy
 * counter when available, else an estimate fed by per-frame GPU timings via
 * [recordGpuMetrics]. Decode load estimated from the native decoder's last
 * decode cost plus the expected frame interval ([setStreamFps]).
 */
object SystemLoadMonitor {
    private const val TAG = "SystemLoadMonitor"

    /**
     * Floored at 1 so the CPU divisor in sampleProcessCpu can never be zero.
     */
    private val numCores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    private var lastProcessCpuTimeMs = 0L
    private var lastCpuSampleTimeMs = 0L
    private var currentCpuUsage = 0f

    private val adrenoGpuBusyFile = File("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage")
    private val maliGpuBusyFile = File("/sys/class/g3d/gpu_busy")
    /**
     * Once a counter is unreadable or throws, its flag stays false and that file is never tried
     * again by this object.
     */
    @Volatile private var adrenoSysfsAvailable = true
    @Volatile private var maliSysfsAvailable = true

    // Sliding-window GPU stats (Accumulator used across sample() calls)
    private val gpuLock = Any()
    private var windowGpuCostNs = 0L
    private var windowFrameCount = 0
    private var lastWindowGpuPercent = 0f
    private var lastWindowAvgGpuMs = 0f
    private var lastWindowSampleTimeMs = 0L

    // Last recorded frame metrics and expected frame interval for duty-cycle calculation
    @Volatile private var lastGpuDurationNs = 0L
    /**
     * 1e9 ns / 60 fps ≈ 16_666_666 ns.
     */
    @Volatile private var lastFrameIntervalNs = 16_666_666L // Default 60fps
    @Volatile private var lastGpuSampleRealtimeMs = 0L
    /**
     * sampleCodec divides by this interval; setStreamFps changes it.
     */
    @Volatile private var configuredFrameIntervalUs = 16_666L

    /** Records one rendered frame's GPU cost; without a GPU duration, 45% of the total frame duration is assumed. */
    fun recordGpuMetrics(gpuDurationNs: Long, totalDurationNs: Long, frameIntervalNs: Long = 16_666_666L) {
        var effectiveGpuDurationNs = gpuDurationNs
        // The 45% guess applies only when no GPU duration is given. For example, a 10 ms total
        // frame counts as 4.5 ms of GPU time.
        if (effectiveGpuDurationNs <= 0L && totalDurationNs > 0L) {
            effectiveGpuDurationNs = (totalDurationNs * 0.45f).toLong()
        }

        val nowMs = SystemClock.elapsedRealtime()
        synchronized(gpuLock) {
            // Only frames with a positive cost enter the window. Every call still refreshes
            // lastGpuSampleRealtimeMs, which keeps the 1.5 s staleness check in sampleGpu from
            // firing.
            if (effectiveGpuDurationNs > 0L) {
                windowGpuCostNs += effectiveGpuDurationNs
                windowFrameCount++
                lastGpuDurationNs = effectiveGpuDurationNs
            }
            if (frameIntervalNs > 0L) {
                lastFrameIntervalNs = frameIntervalNs
            }
            lastGpuSampleRealtimeMs = nowMs
        }
    }

    /** Configures the expected producer frame rate (in FPS) to accurately calculate utilization duty cycles. */
    fun setStreamFps(fps: Float) {
        // A rate of 1 fps or lower is ignored and the previous interval is kept. For example, 30
        // fps gives 33_333 µs and 33_333_333 ns.
        if (fps > 1f) {
            configuredFrameIntervalUs = (1_000_000f / fps).toLong()
            lastFrameIntervalNs = (1_000_000_000f / fps).toLong()
        }
    }

    fun sample(): SystemLoad {
        val nowMs = SystemClock.elapsedRealtime()
        sampleProcessCpu(nowMs)
        val (gpuPct, gpuRenderMs) = sampleGpu(nowMs)
        val (codecPct, decodeMs) = sampleCodec()
        return SystemLoad(
            cpuPercent = currentCpuUsage,
            gpuPercent = gpuPct,
            codecPercent = codecPct,
            decodeCostMs = decodeMs,
            gpuRenderDurationMs = gpuRenderMs,
        )
    }

    private fun sampleProcessCpu(nowMs: Long) {
        val cpuMs = android.os.Process.getElapsedCpuTime()
        val prevCpuMs = lastCpuSampleTimeMs
        // The first call only records a baseline, so currentCpuUsage stays at its previous value
        // (0 at start).
        if (prevCpuMs > 0L && nowMs > prevCpuMs) {
            val wallDelta = nowMs - prevCpuMs
            // Under 200 ms the baseline is kept, so the CPU delta accumulates over a longer
            // window.
            if (wallDelta >= 200L) { // Update at most every 200ms
                val cpuDelta = (cpuMs - lastProcessCpuTimeMs).coerceAtLeast(0L)
                // For example, 400 ms of CPU time over 500 ms on 4 cores gives 400 / 2000 = 20%.
                currentCpuUsage = ((cpuDelta.toFloat() / (wallDelta * numCores).coerceAtLeast(1L)) * 100f)
                    .coerceIn(0f, 100f)
                lastProcessCpuTimeMs = cpuMs
                lastCpuSampleTimeMs = nowMs
            }
        } else {
            lastProcessCpuTimeMs = cpuMs
            lastCpuSampleTimeMs = nowMs
        }
    }

    private fun sampleGpu(nowMs: Long): Pair<Float, Float> {
        // 1. Try real sysfs metrics first
        if (adrenoSysfsAvailable) {
            try {
                if (adrenoGpuBusyFile.canRead()) {
                    val text = adrenoGpuBusyFile.readText().trim().replace("%", "").trim()
                    // Text that does not parse falls through to the next source, but the flag
                    // stays true, so the file is read again on the next sample.
                    val pct = text.toFloatOrNull()
                    // The duration assumes 100% busy ≈ 16 ms, one 60 Hz frame. For example, 50%
                    // reports 8 ms.
                    if (pct != null) return pct.coerceIn(0f, 100f) to (pct * 0.16f) // Approximation for 60hz budget
                } else {
                    adrenoSysfsAvailable = false
                }
            } catch (_: Throwable) {
                adrenoSysfsAvailable = false
            }
        }
        if (maliSysfsAvailable) {
            try {
                if (maliGpuBusyFile.canRead()) {
                    val text = maliGpuBusyFile.readText().trim()
                    val value = text.toFloatOrNull()
                    if (value != null) return value.coerceIn(0f, 100f) to (value * 0.16f)
                } else {
                    maliSysfsAvailable = false
                }
            } catch (_: Throwable) {
                maliSysfsAvailable = false
            }
        }

        // 2. Sliding-window frame-timing estimate
        synchronized(gpuLock) {
            val prevMs = lastWindowSampleTimeMs
            // The first call only starts the window. Frames recorded before it are discarded and
            // zero is returned.
            if (prevMs == 0L) {
                lastWindowSampleTimeMs = nowMs
                windowGpuCostNs = 0L
                windowFrameCount = 0
                return 0f to 0f
            }

            val elapsedWindowMs = (nowMs - prevMs).coerceAtLeast(1L)
            // Under 200 ms the previous window's figures are returned while the accumulator keeps
            // growing.
            if (elapsedWindowMs >= 200L) { // Update window stats every 200ms
                // For example, 60 frames at 4 ms each (240 ms) over a 1000 ms window gives 24%.
                // Overlapping frames can exceed the window, hence the clamp.
                lastWindowGpuPercent = ((windowGpuCostNs.toFloat() / (elapsedWindowMs * 1_000_000L)) * 100f).coerceIn(0f, 100f)
                lastWindowAvgGpuMs = if (windowFrameCount > 0) (windowGpuCostNs.toFloat() / windowFrameCount) / 1_000_000f else 0f
                
                // Reset accumulator for the next window
                windowGpuCostNs = 0L
                windowFrameCount = 0
                lastWindowSampleTimeMs = nowMs
            }

            // If no frames have been recorded in over 1.5s, reset values to 0
            if (nowMs - lastGpuSampleRealtimeMs > 1500L) {
                lastWindowGpuPercent = 0f
                lastWindowAvgGpuMs = 0f
            }

            return lastWindowGpuPercent to lastWindowAvgGpuMs
        }
    }

    private fun sampleCodec(): Pair<Float, Float> {
        val decMicros = NativeDecoder.getLastDecodeCostUs()
        val intervalUs = configuredFrameIntervalUs.coerceAtLeast(1L)
        
        val decMs = decMicros.toFloat() / 1000f
        // A non-positive cost reports zero for both values.
        if (decMicros <= 0L) return 0f to 0f
        
        // For example, an 8000 µs decode against a 16_666 µs interval gives 48%.
        val decodePct = ((decMicros.toFloat() / intervalUs) * 100f).coerceIn(0f, 100f)
        return decodePct to decMs
    }
}
