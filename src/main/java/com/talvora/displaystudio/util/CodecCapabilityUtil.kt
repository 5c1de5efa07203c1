/*
 * Reports which video decoders the device offers for a fixed set of MIME types, using the
 * platform's regular codec list. checkDecoderSupport and getSupportedCodecItems pick one decoder
 * per MIME type and prefer a hardware one. getCapabilitiesJson lists every decoder that matches
 * each type. All three use the same hardware test: the platform flag on API 29 and up, and a codec
 * name-prefix rule on older releases. Each call builds its own MediaCodecList, so calls share no
 * state and can come in any order. Codec failures are caught and logged, and the caller gets an
 * empty or partial result.
 */
package com.talvora.displaystudio.util

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.talvora.displaystudio.model.DeviceCodecItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility to detect and report hardware/software video codec capabilities.
 */
object CodecCapabilityUtil {

    private const val TAG = "CodecCapabilityUtil"

    /**
     * Result of checkDecoderSupport; when isSupported is false, every number is 0, codecName is
     * null and supportedProfiles is empty.
     */
    data class CodecSupportInfo(
        val isSupported: Boolean,
        val isHardwareAccelerated: Boolean,
        val codecName: String?,
        val maxWidth: Int,
        val maxHeight: Int,
        val maxSupportedFps: Int,
        val supportedProfiles: List<Int>
    )

    /**
     * Checks if a decoder for the given MIME type is available on this device.
     * Returns detailed info about support level (hardware vs software) and max resolution/FPS.
     */
    fun checkDecoderSupport(mimeType: String): CodecSupportInfo {
        try {
            // REGULAR_CODECS leaves out codecs that work only in special modes, such as secure or
            // tunneled playback, so none of these can be picked.
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // Stays null until a matching decoder is seen; the first software decoder found is
            // kept as a fallback until a hardware one turns up.
            var bestMatch: MediaCodecInfo? = null
            var isHardware = false

            // The label lets a hardware hit leave both loops. Example: with the list order
            // [software A, hardware B, hardware C], A is kept first, then B replaces it and the
            // scan stops, so C is never checked.
            outer@ for (info in codecList.codecInfos) {
                if (info.isEncoder) continue
                for (type in info.supportedTypes) {
                    if (type.equals(mimeType, ignoreCase = true)) {
                        // Before API 29 there is no hardware flag, so names starting with the two
                        // platform software prefixes count as software and any other name counts
                        // as hardware.
                        val isHw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            info.isHardwareAccelerated
                        } else {
                            !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
                        }
                        
                        if (isHw) {
                            bestMatch = info
                            isHardware = true
                            break@outer // Prefer hardware
                        } else if (bestMatch == null) {
                            bestMatch = info
                            isHardware = false
                        }
                        // Only leaves the type loop; after its first matching type, a codec is
                        // done and the scan moves on to the next codec.
                        break
                    }
                }
            }

            if (bestMatch == null) {
                AppLogger.w(TAG, "No decoder found for $mimeType!")
                return CodecSupportInfo(
                    isSupported = false,
                    isHardwareAccelerated = false,
                    codecName = null,
                    maxWidth = 0,
                    maxHeight = 0,
                    maxSupportedFps = 0,
                    supportedProfiles = emptyList()
                )
            }

            // Capabilities are read for the caller's mimeType string, although the match above
            // ignored case.
            val caps = bestMatch.getCapabilitiesForType(mimeType)
            val videoCaps = caps.videoCapabilities
            // Each value is the upper bound of the codec's supported range; when videoCapabilities
            // is null the result falls back to 0.
            val maxW = videoCaps?.supportedWidths?.upper ?: 0
            val maxH = videoCaps?.supportedHeights?.upper ?: 0
            val maxFps = videoCaps?.supportedFrameRates?.upper ?: 0

            // A profile is listed once per supported level, so distinct removes repeats. Example:
            // pairs (Main, level 4), (Main, level 5), (High, level 4) give [Main, High].
            val profiles = caps.profileLevels?.map { it.profile }?.distinct() ?: emptyList()

            AppLogger.i(TAG, "Decoder support ready: mime=$mimeType, name=${bestMatch.name}, hw=$isHardware, maxResolution=${maxW}x${maxH}, maxFps=$maxFps, profiles=$profiles")

            return CodecSupportInfo(
                isSupported = true,
                isHardwareAccelerated = isHardware,
                codecName = bestMatch.name,
                maxWidth = maxW,
                maxHeight = maxH,
                maxSupportedFps = maxFps,
                supportedProfiles = profiles
            )
        } catch (e: Exception) {
            // A failure returns the same shape as "no decoder found", so callers cannot tell an
            // error from missing support.
            AppLogger.e(TAG, "Failed to check decoder capabilities: ${e.message}")
            return CodecSupportInfo(false, false, null, 0, 0, 0, emptyList())
        }
    }

    fun checkVp9Support(): CodecSupportInfo {
        // Thin wrapper that fixes the MIME type to VP9.
        return checkDecoderSupport(MediaFormat.MIMETYPE_VIDEO_VP9)
    }

    /**
     * Returns a detailed, structured JSON string of the device's video decoding and JPEG decoding capabilities.
     */
    @Throws(JSONException::class)
    fun getCapabilitiesJson(): String {
        val root = JSONObject()
        
        // 1. Device Information block
        root.put("manufacturer", Build.MANUFACTURER)
        root.put("model", Build.MODEL)
        root.put("device", Build.DEVICE)
        root.put("board", Build.BOARD)
        root.put("sdk", Build.VERSION.SDK_INT)

        // 2. Supported Codecs details block: one entry per decoder supporting each MIME type
        val codecsArr = JSONArray()
        // The order of this list sets the order of entries in the "decoders" array.
        val mimeTypes = listOf(
            MediaFormat.MIMETYPE_VIDEO_AVC, // H264
            MediaFormat.MIMETYPE_VIDEO_HEVC, // H265 / HEVC
            MediaFormat.MIMETYPE_VIDEO_AV1, // AV1
            MediaFormat.MIMETYPE_VIDEO_VP9 // VP9
        )

        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // Unlike the selection in checkDecoderSupport, every matching decoder gets its own
            // entry, hardware or software, in codec-list order within each MIME type.
            for (mime in mimeTypes) {
                for (info in codecList.codecInfos) {
                    if (info.isEncoder) continue
                    for (type in info.supportedTypes) {
                        if (type.equals(mime, ignoreCase = true)) {
                            val isHw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                info.isHardwareAccelerated
                            } else {
                                !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
                            }
                            val codecObj = JSONObject()
                            codecObj.put("name", info.name)
                            codecObj.put("mime", mime)
                            codecObj.put("hardware", isHw)

                            // If reading capabilities fails, the entry still has name, mime and
                            // hardware, but it may lack some or all of the max_* and profiles
                            // keys.
                            try {
                                val caps = info.getCapabilitiesForType(mime)
                                val videoCaps = caps.videoCapabilities
                                val maxW = videoCaps?.supportedWidths?.upper ?: 0
                                val maxH = videoCaps?.supportedHeights?.upper ?: 0
                                val maxFps = videoCaps?.supportedFrameRates?.upper ?: 0
                                codecObj.put("max_width", maxW)
                                codecObj.put("max_height", maxH)
                                codecObj.put("max_fps", maxFps)

                                val profilesArr = JSONArray()
                                val profiles = caps.profileLevels?.map { it.profile }?.distinct() ?: emptyList()
                                for (p in profiles) {
                                    profilesArr.put(p)
                                }
                                codecObj.put("profiles", profilesArr)
                            } catch (e: Exception) {
                                // Capability details are optional; the entry keeps what was read
                            }
                            codecsArr.put(codecObj)
                            // A codec gets at most one entry per MIME type, even if more than one
                            // of its type strings would match.
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The "decoders" array keeps the entries added before the failure and is still written
            // below.
            AppLogger.e(TAG, "Failed to iterate decoder capabilities: ${e.message}")
        }
        root.put("decoders", codecsArr)

        // 3. JPEG section
        val jpegObj = JSONObject()
        // The JPEG block holds fixed values and is not read from the device.
        jpegObj.put("supported", true)
        jpegObj.put("pipeline", "dual_surface")
        jpegObj.put("max_width", 4096)
        jpegObj.put("max_height", 4096)
        root.put("jpeg", jpegObj)

        return root.toString()
    }

    /**
     * Returns a list of detailed DeviceCodecItem objects supported on this device.
     */
    fun getSupportedCodecItems(): List<DeviceCodecItem> {
        // One item per MIME type that has a decoder, followed by the JPEG item.
        val items = mutableListOf<DeviceCodecItem>()
        // Each Triple holds the MIME type, a display name and a short label; the loop below
        // ignores the label.
        val mimeTypes = listOf(
            Triple(MediaFormat.MIMETYPE_VIDEO_AVC, "H.264 / AVC", "AVC"),
            Triple(MediaFormat.MIMETYPE_VIDEO_HEVC, "H.265 / HEVC", "HEVC"),
            Triple(MediaFormat.MIMETYPE_VIDEO_VP9, "Google VP9", "VP9"),
            Triple(MediaFormat.MIMETYPE_VIDEO_AV1, "AOMedia AV1", "AV1")
        )

        try {
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            for ((mime, name, _) in mimeTypes) {
                var bestMatch: MediaCodecInfo? = null
                var isHw = false
                // Same selection rule as checkDecoderSupport: the first hardware decoder wins, and
                // otherwise the first software one is used.
                outer@ for (info in codecList.codecInfos) {
                    if (info.isEncoder) continue
                    for (type in info.supportedTypes) {
                        if (type.equals(mime, ignoreCase = true)) {
                            val checkHw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                info.isHardwareAccelerated
                            } else {
                                !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
                            }
                            if (checkHw) {
                                bestMatch = info
                                isHw = true
                                break@outer
                            } else if (bestMatch == null) {
                                bestMatch = info
                                isHw = false
                            }
                            break
                        }
                    }
                }
                // MIME types with no decoder produce no item at all, so the list can be shorter
                // than four video entries.
                if (bestMatch != null) {
                    var maxW = 0
                    var maxH = 0
                    var maxFps = 0
                    val profiles = mutableListOf<Int>()
                    // Values read before a failure are kept, the rest stay at their defaults
                    try {
                        // Example: if getCapabilitiesForType throws, the item still gets added
                        // with 0 for width, height and FPS and an empty profile list.
                        val caps = bestMatch.getCapabilitiesForType(mime)
                        val videoCaps = caps.videoCapabilities
                        maxW = videoCaps?.supportedWidths?.upper ?: 0
                        maxH = videoCaps?.supportedHeights?.upper ?: 0
                        maxFps = videoCaps?.supportedFrameRates?.upper ?: 0
                        val distinctProfiles = caps.profileLevels?.map { it.profile }?.distinct() ?: emptyList()
                        profiles.addAll(distinctProfiles)
                    } catch (e: Exception) {
                    }
                    // Items follow the order of the mimeTypes list: AVC, HEVC, VP9, AV1.
                    items.add(
                        DeviceCodecItem(
                            name = name,
                            mimeType = mime,
                            codecIdName = bestMatch.name,
                            isHardwareAccelerated = isHw,
                            maxWidth = maxW,
                            maxHeight = maxH,
                            maxFps = maxFps,
                            profiles = profiles
                        )
                    )
                }
            }
            
            // JPEG always supported
            items.add(
                DeviceCodecItem(
                    name = "JPEG / MJPEG",
                    mimeType = "image/jpeg",
                    codecIdName = if (Build.VERSION.SDK_INT >= 30) "NDK AImageDecoder (Dual-Surface)" else "BitmapFactory (Dual-Surface)",
                    isHardwareAccelerated = false,
                    maxWidth = 4096,
                    maxHeight = 4096,
                    maxFps = 60,
                    profiles = emptyList()
                )
            )
        } catch (e: Exception) {
            // Items collected before the failure are still returned.
            AppLogger.e(TAG, "Failed to get codec items: ${e.message}")
        }
        // Can be empty if the codec list could not be built.
        return items
    }
}
