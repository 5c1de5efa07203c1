/*
 * Renders a button labelled with the platform's standard OK string whose click only invokes the
 * supplied onDismiss callback.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class OpenSourceLicenseDismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onDismiss, content = { Text(stringResource(android.R.string.ok)) },
        )
    }
}
