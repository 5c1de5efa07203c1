/*
 * Supplies the bold, primary-coloured label for the update button, with its text taken from
 * AppStrings for the given language.
 */
package com.talvora.displaystudio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.UpdateButtonLabel(lang: com.talvora.displaystudio.model.AppLanguage) {
    Text(
        text = com.talvora.displaystudio.util.AppStrings.btnUpdateNow(lang),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold
    )
}
