/*
 * Immutable record of one codec's names, hardware flag, and maximum size and frame rate; profiles
 * default to empty.
 */
package com.talvora.displaystudio.model

data class DeviceCodecItem(
    val name: String,
    val mimeType: String,
    val codecIdName: String,
    val isHardwareAccelerated: Boolean,
    val maxWidth: Int,
    val maxHeight: Int,
    val maxFps: Int,
    val profiles: List<Int> = emptyList()
)
