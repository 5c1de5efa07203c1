/*
 * Draws the card for the display target at a given list index, marked selected when its id equals
 * selectedId.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.viewmodel.DisplayViewModel

internal class ControlTargetDisplayItem(
    private val items: List<ControlTarget>,
    private val selectedId: String,
    private val viewModel: DisplayViewModel,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun LazyItemScope.invoke(index: Int) {
        val display = items[index]
        // Tapping forwards this display's id to the view model's selectControlTarget, and an index
        // outside items throws.
        ControlTargetCard(
            target = display,
            selected = display.id == selectedId,
            onClick = ControlTargetDisplaySelect(
                viewModel = viewModel,
                display = display,
            ),
        )
    }
}
