/*
 * Draws a text button, labelled in the chosen language, that closes the given activity when
 * tapped.
 */
package com.talvora.displaystudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
fun ExitButton(activity: MainActivity, lang: AppLanguage) {
    // Activity.finish ends only this activity, and the button keeps no state of its own.
    TextButton(onClick = { activity.finish() }) {
        Text(
            text = AppStrings.btnExit(lang),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
