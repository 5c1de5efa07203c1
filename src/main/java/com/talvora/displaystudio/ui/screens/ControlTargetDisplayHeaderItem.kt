/*
 * Draws the "Display" section header with its icon, showing how many display targets the list
 * holds.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.ControlTarget

internal class ControlTargetDisplayHeaderItem(
    private val displays: List<ControlTarget>,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun LazyItemScope.invoke() {
        // The count comes from the list fixed at construction.
        SectionHeader(
            title = "Display",
            count = displays.size,
            iconRes = R.drawable.ic_control_display,
        )
    }
}
