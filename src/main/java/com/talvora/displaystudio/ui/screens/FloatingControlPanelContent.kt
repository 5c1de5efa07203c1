/*
 * Draws the collapsed control bar and the expanded panel as two overlapping layers in one
 * full-size box, fading between them as progress goes from 0 to 1. Between 0.05 and 0.35 both
 * layers are composed at once, so they cross-fade. The expand and collapse callbacks are each
 * wrapped together with the shared coroutine scope and expansion animatable, so both layers act on
 * the same animation state.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.viewmodel.DisplayViewModel

import kotlinx.coroutines.CoroutineScope

/** Collapsed control bar vs expanded panel (cross-fade by [progress]). */
@Composable
internal fun FloatingControlPanelContent(
    progress: Float,
    currentSelected: ControlTarget,
    displays: List<ControlTarget>,
    windows: List<ControlTarget>,
    isConnected: Boolean,
    onExpand: () -> Unit,
    coroutineScope: CoroutineScope,
    expansionProgress: Animatable<Float, AnimationVector1D>,
    viewModel: DisplayViewModel,
    selectedIdDelegate: State<String>,
    onCollapse: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The bar leaves composition once progress reaches 0.35, but its alpha already hits 0 at
        // about 0.286.
        if (progress < 0.35f) {
            // Alpha falls linearly from 1 at progress 0, for example 0.1 gives 1 - 0.35 = 0.65,
            // and it is clamped to 0 past about 0.286.
            val barAlpha = (1f - (progress * 3.5f)).coerceIn(0f, 1f)
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .align(Alignment.BottomCenter)
                        .graphicsLayer { alpha = barAlpha },
            ) {
                // The bar shows only the counts of displays and windows, not the lists themselves.
                FloatingControlBar(
                    currentTarget = currentSelected,
                    targetCount = displays.size,
                    windowCount = windows.size,
                    isConnected = isConnected,
                    onExpand =
                        FloatingControlPanelExpand(
                            onExpand = onExpand,
                            coroutineScope = coroutineScope,
                            expansionProgress = expansionProgress,
                        ),
                )
            }
        }
        // Composed from just above 0.05, so it is present while the bar is still fading out.
        if (progress > 0.05f) {
            // Alpha stays 0 until progress 0.1, then rises to reach 1 at 0.9; for example 0.5
            // gives 0.4 * 1.25 = 0.5.
            val panelAlpha = ((progress - 0.1f) * 1.25f).coerceIn(0f, 1f)
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = panelAlpha },
            ) {
                // The selected id is read from the state only while the panel layer is composed.
                val selectedTargetId = selectedIdDelegate.value
                ExpandedControlContent(
                    viewModel = viewModel,
                    currentSelected = currentSelected,
                    displays = displays,
                    windows = windows,
                    selectedTargetId = selectedTargetId,
                    isConnected = isConnected,
                    onCollapse =
                        FloatingControlPanelCollapse(
                            onCollapse = onCollapse,
                            coroutineScope = coroutineScope,
                            expansionProgress = expansionProgress,
                        ),
                )
            }
        }
    }
}
