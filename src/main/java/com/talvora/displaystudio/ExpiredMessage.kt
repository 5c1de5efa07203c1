/*
 * Shows, in muted onSurfaceVariant colour, the message AppStrings builds for the chosen language
 * around the expiry date string, which is passed on unchanged.
 */
package com.talvora.displaystudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
fun ExpiredMessage(lang: AppLanguage, expiryDate: String) {
    Text(
        text = AppStrings.buildExpiredMessage(lang, expiryDate),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
