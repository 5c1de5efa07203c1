/*
 * Shows the update title text from AppStrings for the chosen language in bold onSurface colour,
 * styled the same as ExpiredTitle except for its text.
 */
package com.talvora.displaystudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
fun UpdateTitle(lang: AppLanguage) {
    Text(
        text = AppStrings.updateTitle(lang),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold
    )
}
