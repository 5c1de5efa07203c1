/*
 * Draws the "Window" section header with its icon, showing how many window targets the list holds.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.ControlTarget

internal class ControlTargetWindowHeaderItem(
    private val windows: List<ControlTarget>,
) {
    @Composable
    @Suppress("FunctionName")
    operator fun LazyItemScope.invoke() {
        // A 10 dp gap above the header sets the window section apart from whatever the list shows
        // above it.
        Spacer(modifier = Modifier.height(10.dp))
        SectionHeader(
            title = "Window",
            count = windows.size,
            iconRes = R.drawable.ic_control_window,
        )
    }
}
