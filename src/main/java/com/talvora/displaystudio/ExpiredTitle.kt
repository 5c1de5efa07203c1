/*
 * Shows the bold title text AppStrings builds for the chosen language, in the stronger onSurface
 * colour rather than the onSurfaceVariant used by ExpiredMessage.
 */
package com.talvora.displaystudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
fun ExpiredTitle(lang: AppLanguage) {
    Text(
        text = AppStrings.buildExpiredTitle(lang),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold
    )
}
