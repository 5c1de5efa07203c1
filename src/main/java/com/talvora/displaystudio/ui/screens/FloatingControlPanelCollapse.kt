/*
 * Wraps triggerCollapse as a () -> Unit click handler. Each call passes along the collapse
 * callback, the coroutine scope and the shared expansion-progress animation.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope

internal class FloatingControlPanelCollapse(
    private val onCollapse: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val expansionProgress: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        triggerCollapse(
            onCollapse = onCollapse,
            coroutineScope = coroutineScope,
            expansionProgress = expansionProgress,
        )
    }
}
