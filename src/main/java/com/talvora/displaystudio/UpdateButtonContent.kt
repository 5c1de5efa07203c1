/*
 * Draws a text button that opens an external web page and then finishes the activity, whether or
 * not the page opened.
 */
package com.talvora.displaystudio

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun UpdateButtonContent(activity: MainActivity, lang: com.talvora.displaystudio.model.AppLanguage) {
    TextButton(onClick = {
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://app-vendor.example"))
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // A failure, such as no app able to handle the link, is only logged, and finish still
            // runs afterwards.
            com.talvora.displaystudio.util.AppLogger.e("MainActivity", "Failed to open browser", e)
        }
        activity.finish()
    }) {
        UpdateButtonLabel(lang)
    }
}
