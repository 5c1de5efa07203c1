/*
 * Renders a bold connect button that passes the trimmed host text and a checked port number to
 * onManualConnect, reading both inputs from shared mutable state when clicked.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.talvora.displaystudio.R

internal class HostSelectionDialogContent(
    private val portInput: MutableState<String>,
    private val onManualConnect: (host: String, port: Int) -> Unit,
    private val ipInput: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The action is remembered against the two state holders and the callback, and it reads
        // their values on each click; for example "8080" gives 8080, while "70000" or "" gives
        // 24060.
        val manualConnectAction: () -> Unit = remember(portInput, onManualConnect, ipInput) {
            {
                // Ports outside 1..65535 or non-numeric input fall back to the default port
                val portNumber: Int = portInput.value.toIntOrNull()?.takeIf { it in 1..65535 } ?: 24060
                onManualConnect(ipInput.value.trim(), portNumber)
            }
        }
        // Enabled only when the host text is non-blank after trimming, so "  " disables it; the
        // label colour uses the same test, which mutes it while disabled.
        TextButton(
            onClick = manualConnectAction, enabled = (ipInput.value.trim().length > 0),
            content = {
                Text(
                    text = stringResource(R.string.host_ip_connect),
                    color = (if (ipInput.value.trim().length > 0) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant),
                    fontWeight = FontWeight.Bold,
                )
            },
        )
    }
}
