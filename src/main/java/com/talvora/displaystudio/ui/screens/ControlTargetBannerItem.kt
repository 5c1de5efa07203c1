/*
 * Draws the selected-target banner as one lazy list item and leaves a small gap below it. Its
 * refresh callback asks the view model to reload control targets.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.viewmodel.DisplayViewModel

internal class ControlTargetBannerItem(
    private val target: ControlTarget,
    private val isConnected: Boolean,
    private val viewModel: DisplayViewModel,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun LazyItemScope.invoke() {
        // Refreshing is only possible while a connection is open.
        val onRefresh = {
            if (isConnected) viewModel.refreshControlTargets()
        }

        // isConnected is fixed when the item is built, so a banner built while disconnected
        // ignores refresh until a new item replaces it.
        SelectedTargetBanner(
            target = target,
            isConnected = isConnected,
            onRefresh = {
                onRefresh()
            },
        )
        // Keeps a 4 dp gap between the banner and the next list entry.
        Spacer(modifier = Modifier.height(4.dp))
    }
}
