package com.talvora.displaystudio.util

/**
 * One snapshot of live machine load:
 *
 *  - [cpuPercent] — CPU utilization of this process, normalized to the whole
 *    machine (0..100%, divided across all cores, so 100% = every core
 *    pegged).
 *  - [gpuPercent] / [gpuRenderDurationMs] — hardware GPU load and per-frame cost
 *    when an Adreno/Mali sysfs busy counter is readable, otherwise an
 *    estimated duty cycle: the fraction of wall time spent rendering,
 *    derived from the per-frame timings passed to
 *    [SystemLoadMonitor.recordGpuMetrics].
 *  - [codecPercent] / [decodeCostMs] — estimated decode duty cycle: per-frame decode cost
 *    versus the expected gap between frames (1/fps as set via
 *    [SystemLoadMonitor.setStreamFps]). Staying under 100% means the decoder
 *    keeps up with the stream.
 */
data class SystemLoad(
    val cpuPercent: Float = 0f,
    val gpuPercent: Float = 0f,
    val codecPercent: Float = 0f,
    val decodeCostMs: Float = 0f,
    val gpuRenderDurationMs: Float = 0f,
)
