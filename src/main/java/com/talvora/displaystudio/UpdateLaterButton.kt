/*
 * Draws a muted text button, labelled in the chosen language, that calls
 * AppUpdateManager.dismissInstallPrompt when tapped; unlike the confirm button, it takes no
 * activity or status.
 */
package com.talvora.displaystudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.util.AppUpdateManager

@Composable
fun UpdateLaterButton(lang: AppLanguage) {
    TextButton(onClick = { AppUpdateManager.dismissInstallPrompt() }) {
        Text(
            text = AppStrings.updateLater(lang),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
