/*
 * Click handler that selects one display as the control target by passing its id to the view
 * model.
 */
package com.talvora.displaystudio.ui.screens

import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.viewmodel.DisplayViewModel

internal class ControlTargetDisplaySelect(
    private val viewModel: DisplayViewModel,
    private val display: ControlTarget,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectControlTarget(display.id)
    }
}
