/*
 * Shows a close icon button only while the observed search query is non-empty; tapping it asks the
 * view model to set the desktop-app search query to an empty string.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvora.displaystudio.viewmodel.DisplayViewModel

internal class PcAppsClearSearchButton(
    private val searchQuery: State<String>,
    private val viewModel: DisplayViewModel,
) {
    @Composable
    operator fun invoke() {
        // Reading searchQuery.value here subscribes this composable to the State, so the button
        // appears and disappears as the query changes.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(
                onClick = { viewModel.setDesktopAppSearchQuery("") },
                content = { Icon(imageVector = Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(18.dp)) }
            )
        }
    }
}
