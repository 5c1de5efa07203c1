/*
 * Wraps the native display library's JNI entry points in a singleton and turns any thrown error
 * into a fallback result such as false, null or 0. There are two paths. In the direct AOA stream,
 * native code reads and renders the stream itself and reports through a 10-float stats array. In
 * the other path, Kotlin pushes frames through decodePacket into a decoder set up by initDecoder.
 * The codec, width, height and configured flag are cached in volatile fields and changed under one
 * shared lock. This lets setSurface re-run initialization with the last settings and lets repeated
 * initialization with the same settings be skipped.
 */
package com.talvora.displaystudio.jni

import android.view.Surface
import com.talvora.displaystudio.aoa.VideoFrameHeader
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.CodecCapabilityUtil

/**
 * NativeDecoder: 绑定底层 libhamzi_display_native.so。
 * 支持 Native 直通流（AOA 读取 + AMediaCodec 解码 + ANativeWindow 渲染）。
 *
 * - 支持独立 JPEG Surface。
 * - 记录当前流配置状态 (currentWidth, currentHeight, currentCodec)。
 */
object NativeDecoder {

    private const val TAG = "NativeDecoder"

    /**
     * Runs on first access to the object, and a load failure is only logged. Later external calls
     * then throw UnsatisfiedLinkError, which the wrappers below catch.
     */
    init {
        try {
            System.loadLibrary("hamzi_display_native")
            AppLogger.i(TAG, "libhamzi_display_native.so loaded successfully")
        } catch (e: UnsatisfiedLinkError) {
            AppLogger.e(TAG, "Failed to load native library: ${e.message}")
        }
    }

    // === 直通方法 ===
    private external fun nativeStartDirectAoaStream(usbFd: Int, capsJson: String?): Boolean
    private external fun nativeStopDirectAoaStream()
    private external fun nativeGetDirectStreamStats(outArray: FloatArray): Boolean
    private external fun nativeGetLastDecodeCostUs(): Long
    private external fun nativeGetAverageDecodeCostUs(): Long
    private external fun nativeGetTotalRenderedFrames(): Long
    private external fun nativeGetVideoWidth(): Int
    private external fun nativeGetVideoHeight(): Int

    /**
     * Any Throwable from the native start, including a missing library, is logged and reported as
     * false.
     */
    fun startDirectAoaStream(usbFd: Int, capsJson: String?): Boolean {
        return try {
            nativeStartDirectAoaStream(usbFd, capsJson)
        } catch (e: Throwable) {
            AppLogger.e(TAG, "nativeStartDirectAoaStream failed: ${e.message}")
            false
        }
    }

    /**
     * Every error here is swallowed without logging, so a stop never throws.
     */
    fun stopDirectAoaStream() {
        try {
            nativeStopDirectAoaStream()
        } catch (e: Throwable) {}
    }

    /**
     * One buffer is reused by every getDirectStreamStats call, and its 10 slots match the index
     * layout read below.
     */
    private val statsBuffer = FloatArray(10)

    /**
     * Returns null when native reports failure or throws, so callers cannot tell those two cases
     * apart.
     */
    fun getDirectStreamStats(): DirectStreamStats? {
        return try {
            val success = nativeGetDirectStreamStats(statsBuffer)
            if (success) {
                // [0]=fps, [1]=bitrateMbps, [2]=latencyMs, [3]=packetLoss, [4]=codecId, [5]=width, [6]=height, [7]=total_frames, [8]=last_decode_us, [9]=is_streaming
                val widthVal = statsBuffer[5].toInt()
                val heightVal = statsBuffer[6].toInt()
                DirectStreamStats(
                    fps = statsBuffer[0],
                    bitrateMbps = statsBuffer[1],
                    latencyMs = statsBuffer[2],
                    packetLossPercent = statsBuffer[3],
                    codecFormat = CodecFormat.fromId(statsBuffer[4].toInt()),
                    width = if (widthVal > 0) widthVal else 1280,
                    height = if (heightVal > 0) heightVal else 720,
                    totalFrames = statsBuffer[7].toLong(),
                    decodeCostUs = statsBuffer[8].toLong(),
                    isStreaming = statsBuffer[9] > 0.5f
                )
            } else null
        } catch (e: Throwable) {
            null
        }
    }

    fun getLastDecodeCostUs(): Long {
        return try { nativeGetLastDecodeCostUs() } catch (e: Throwable) { 0L }
    }

    /**
     * The JVM name is changed because this getter would otherwise clash with getLastDecodeCostUs()
     * in the JVM signature.
     */
    @get:JvmName("lastDecodeCostUsValue")
    val lastDecodeCostUs: Long get() = getLastDecodeCostUs()

    fun getAverageDecodeCostUs(): Long {
        return try { nativeGetAverageDecodeCostUs() } catch (e: Throwable) { 0L }
    }

    fun getTotalRenderedFrames(): Long {
        return try { nativeGetTotalRenderedFrames() } catch (e: Throwable) { 0L }
    }

    /**
     * Unlike the stats path, this falls back to 0 rather than 1280 on failure.
     */
    fun getVideoWidth(): Int {
        return try { nativeGetVideoWidth() } catch (e: Throwable) { 0 }
    }

    fun getVideoHeight(): Int {
        return try { nativeGetVideoHeight() } catch (e: Throwable) { 0 }
    }

    // === 主视频 Surface ===
    private external fun nativeSetSurface(surface: Surface?): Boolean
    private external fun nativeReleaseSurface()

    // === 独立 JPEG Surface (双 Surface 方案) ===
    private external fun nativeSetJpegSurface(surface: Surface?): Boolean
    private external fun nativeReleaseJpegSurface()

    // === 解码器控制 ===
    private external fun nativeInitDecoder(codecType: Int, width: Int, height: Int): Boolean
    private external fun nativeDecodeFrame(
        data: ByteArray,
        offset: Int,
        length: Int,
        ptsUs: Long,
        flags: Int
    ): Boolean
    private external fun nativeFlush()
    private external fun nativeReleaseDecoder()

    // 动态配置缓存：当前绑定的编解码格式、宽度、高度
    @Volatile
    private var currentCodec: CodecFormat? = null
    @Volatile
    private var currentWidth: Int = 1280
    @Volatile
    private var currentHeight: Int = 720
    @Volatile
    private var isDecoderConfigured: Boolean = false

    /**
     * nativeSetSurface 的包装。
     * 若已有解码格式，则按当前格式与宽高重新初始化解码器。
     */
    fun setSurface(surface: Surface) {
        // Holding the lock keeps the surface bind and the re-initialization from interleaving with
        // initDecoder, release or decodePacket's init.
        synchronized(lock) {
            val ok = nativeSetSurface(surface)
            AppLogger.i(TAG, "Bound Surface to ANativeWindow: ok=$ok")
            
            // 如果之前已经配置了解码格式，按当前宽高重新下发初始化参数
            val codec = currentCodec
            // A null codec means no format has been set since start or since release, so only the
            // surface is bound.
            if (codec != null) {
                initDecoderInternal(codec, currentWidth, currentHeight)
            }
        }
    }

    /**
     * 释放主视频 Surface 并重置解码器配置状态。
     */
    fun releaseSurface() {
        synchronized(lock) {
            // The codec and size are kept, so the next setSurface passes the skip check in
            // initDecoderInternal and fully re-initializes.
            isDecoderConfigured = false
            nativeReleaseSurface()
            AppLogger.w(TAG, "Released Surface and reset decoder configured state")
        }
    }

    /**
     * nativeSetJpegSurface 的包装，绑定独立的 JPEG 渲染 Surface。
     */
    fun setJpegSurface(surface: Surface) {
        synchronized(lock) {
            val ok = nativeSetJpegSurface(surface)
            AppLogger.i(TAG, "Bound independent JPEG Surface: ok=$ok")
        }
    }

    /**
     * 释放独立 JPEG Surface。
     */
    fun releaseJpegSurface() {
        synchronized(lock) {
            nativeReleaseJpegSurface()
            AppLogger.w(TAG, "Released independent JPEG Surface")
        }
    }

    /**
     * 初始化底层 C++ Android AMediaCodec 解码器。
     */
    fun initDecoder(codecFormat: CodecFormat, width: Int = 1280, height: Int = 720): Boolean {
        synchronized(lock) {
            return initDecoderInternal(codecFormat, width, height)
        }
    }

    /**
     * Callers must hold lock, because the check and the updates of the cached fields below are not
     * atomic on their own.
     */
    private fun initDecoderInternal(codecFormat: CodecFormat, width: Int = 1280, height: Int = 720): Boolean {
        // For example, (0, 1080) becomes 1280x1080.
        val validWidth = if (width <= 0) 1280 else width
        val validHeight = if (height <= 0) 720 else height

        // 配置未变时直接返回，避免重复重建
        if (isDecoderConfigured && currentCodec == codecFormat && currentWidth == validWidth && currentHeight == validHeight) {
            return true
        }

        // 记录最新配置，供 setSurface 重新初始化
        currentCodec = codecFormat
        currentWidth = validWidth
        currentHeight = validHeight

        // JPEG 走专属管线，不核对系统解码器能力
        if (codecFormat == CodecFormat.JPEG) {
            // 4 is the same JPEG id that the codecType mapping below uses.
            val ok = nativeInitDecoder(4, currentWidth, currentHeight)
            isDecoderConfigured = ok
            AppLogger.i(TAG, "Configured Dual-Surface JPEG pipeline: ${currentWidth}x${currentHeight}, ok=$ok")
            return ok
        }

        val mimeType = when (codecFormat) {
            CodecFormat.H264 -> "video/avc"
            CodecFormat.H265 -> "video/hevc"
            CodecFormat.AV1 -> "video/av01"
            CodecFormat.VP9 -> "video/x-vnd.on2.vp9"
            CodecFormat.JPEG -> "image/jpeg" // 不应走到这里，安全兼容
        }

        // 核对系统能力支持矩阵
        val info = CodecCapabilityUtil.checkDecoderSupport(mimeType)
        // currentCodec has already been updated, so with the flag false each later decodePacket
        // for this codec re-attempts initialization.
        if (!info.isSupported) {
            AppLogger.e(TAG, "System codec format unsupported: $codecFormat ($mimeType), cannot start decoder!")
            isDecoderConfigured = false
            return false
        }

        AppLogger.i(TAG, "Detected system decoder: ${info.codecName} (hw=${info.isHardwareAccelerated}, max=${info.maxWidth}x${info.maxHeight} @ ${info.maxSupportedFps}fps)")

        // These integer ids are what the native init receives.
        val codecType = when (codecFormat) {
            CodecFormat.H264 -> 0
            CodecFormat.H265 -> 1
            CodecFormat.AV1 -> 2
            CodecFormat.VP9 -> 3
            CodecFormat.JPEG -> 4
        }
        val ok = nativeInitDecoder(codecType, currentWidth, currentHeight)
        isDecoderConfigured = ok
        AppLogger.i(TAG, "Configured AMediaCodec: format=$codecFormat, ${currentWidth}x${currentHeight}, ok=$ok")
        return ok
    }

    /**
     * 向解码器送入一帧视频数据包。
     */
    fun decodePacket(header: VideoFrameHeader, payload: ByteArray): Boolean {
        // 如果尚未配置，或者帧编码格式与当前不同，重新初始化解码器
        if (!isDecoderConfigured || currentCodec != header.codecFormat) {
            // The unlocked volatile read avoids taking the lock once the decoder is configured,
            // and the check is repeated inside because another thread may have configured it
            // meanwhile.
            synchronized(lock) {
                if (!isDecoderConfigured || currentCodec != header.codecFormat) {
                    // Packets carry no size here, so a codec change resets the size to 1280x720.
                    // If the codec is unchanged, a size set earlier through initDecoder or
                    // setSurface is kept.
                    initDecoderInternal(header.codecFormat, 1280, 720)
                }
            }
        }

        // Reached when the init just attempted failed, for example because the system has no
        // decoder for the MIME type.
        if (!isDecoderConfigured) {
            return false
        }

        // 帧类型映射为底层 flags：0 -> 2, 1 -> 1, 其余 -> 0
        val flags = when (header.frameType) {
            VideoFrameHeader.FRAME_TYPE_CONFIG -> 2
            VideoFrameHeader.FRAME_TYPE_KEY -> 1
            else -> 0
        }
        // This counts attempts rather than successes and is used only to throttle the log below.
        decodeCount++
        val ok = nativeDecodeFrame(payload, 0, payload.size, header.sendTimestampUs, flags)

        // Every non-P frame is logged, and a P frame is logged only when the counter is a multiple
        // of 100, such as 100 or 200.
        if (header.frameType != VideoFrameHeader.FRAME_TYPE_P || decodeCount % 100L == 0L) {
            AppLogger.d(TAG, "Decoder input queue: frame #${header.seq} (type=${header.frameType}, size=${payload.size}B) -> $ok")
        }
        return ok
    }
    private val lock = Any()
    /**
     * Neither flush nor release resets this counter, and it is changed outside the lock.
     */
    private var decodeCount = 0L

    /**
     * 刷新/冲洗解码器队列。
     */
    fun flush() {
        // Cached configuration is left as is, so decodePacket keeps feeding the same decoder after
        // a flush.
        synchronized(lock) {
            nativeFlush()
            AppLogger.i(TAG, "Decoder flush")
        }
    }

    /**
     * 释放解码器。
     */
    fun release() {
        synchronized(lock) {
            // Clearing the codec means the next setSurface binds the surface without
            // re-initializing, and the next decodePacket initializes at 1280x720.
            isDecoderConfigured = false
            currentCodec = null
            nativeReleaseDecoder()
            AppLogger.i(TAG, "Decoder released")
        }
    }
}
