/*
 * Draws the stream tab icon as the standard play-arrow icon, described for accessibility by the
 * localized stream tab name.
 */
package com.talvora.displaystudio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
internal fun StreamTabIcon(lang: AppLanguage) {
    Icon(Icons.Default.PlayArrow, AppStrings.tabStream(lang))
}
