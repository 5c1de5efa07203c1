/*
 * Immutable snapshot of a navigation gesture's direction, progress, pointer position and outcome
 * flags.
 */
package com.talvora.displaystudio.ui.components

data class NavGestureState(
    val isBack: Boolean,
    val progress: Float,
    val currentX: Float,
    val currentY: Float,
    val action: GestureNavAction = if (isBack) GestureNavAction.BACK else GestureNavAction.FORWARD,
    val isActivated: Boolean,
    val isCommitted: Boolean = false,
    val isDismissed: Boolean = false
)
