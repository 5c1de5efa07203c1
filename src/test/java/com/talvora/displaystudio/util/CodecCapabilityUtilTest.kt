/*
 * Registers made-up video decoders in Robolectric's ShadowMediaCodecList and checks the list that
 * CodecCapabilityUtil.getSupportedCodecItems builds from them. It expects one item per MIME type,
 * the hardware decoder chosen over a software one for the same type, and a JPEG item added even
 * though no JPEG decoder is registered.
 */
package com.talvora.displaystudio.util

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class CodecCapabilityUtilTest {
    /**
     * Adds a 1920x1080 decoder that outputs to a Surface; only the name, MIME type and hardware
     * flag change between calls.
     */
    private fun addDecoder(name: String, mime: String, hardware: Boolean) {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(hardware)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .build()
                )
                .build()
        )
    }

    @Test
    fun listsTheHardwareDecoderFirstAndJpegAlways() {
        // Software AVC is added before hardware AVC, so getting the vendor decoder shows the
        // choice follows the hardware flag and not the order.
        addDecoder("c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, hardware = false)
        addDecoder("c2.vendor.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, hardware = true)
        addDecoder("c2.android.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, hardware = false)

        val items = CodecCapabilityUtil.getSupportedCodecItems()

        // The two AVC decoders merge into one item, and JPEG comes last.
        assertEquals(listOf("video/avc", "video/hevc", "image/jpeg"), items.map { it.mimeType })
        assertEquals("c2.vendor.avc.decoder", items[0].codecIdName)
        assertEquals(listOf(true, false, false), items.map { it.isHardwareAccelerated })
    }
}
