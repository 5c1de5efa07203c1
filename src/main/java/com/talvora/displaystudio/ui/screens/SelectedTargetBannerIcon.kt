/*
 * Shows an 18 dp refresh icon whose tint depends on connection state. When connected it uses the
 * theme's primary color, and otherwise the on-surface-variant color at 35% alpha.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Refresh icon shown on the selected-target banner; dimmed when [isConnected] is false. */
@Composable
internal fun SelectedTargetBannerIcon(
    isConnected: Boolean,
) {
    // Only the tint changes with the connection state, so the icon keeps the same size and label
    // either way.
    val tint =
        when {
            isConnected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        }
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(18.dp),
        tint = tint,
    )
}
