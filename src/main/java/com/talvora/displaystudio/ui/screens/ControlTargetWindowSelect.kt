/*
 * Click handler that selects one window as the control target by passing its id to the view model.
 */
package com.talvora.displaystudio.ui.screens

import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.viewmodel.DisplayViewModel

internal class ControlTargetWindowSelect(
    private val viewModel: DisplayViewModel,
    private val window: ControlTarget,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectControlTarget(window.id)
    }
}
