/*
 * Immutable record of one desktop app entry; flags default to false, score to zero and icon to
 * null.
 */
package com.talvora.displaystudio.model

import android.graphics.Bitmap

data class DesktopAppItem(
    val id: String,
    val name: String,
    val path: String,
    val isUwp: Boolean = false,
    val isSystem: Boolean = false,
    val score: Int = 0,
    val icon: Bitmap? = null
)
