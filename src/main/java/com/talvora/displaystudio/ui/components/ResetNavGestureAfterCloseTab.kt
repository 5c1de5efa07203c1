/*
 * Waits out a fixed pause, then nulls the caller's gesture state; readers of that MutableState
 * recompose once it is cleared.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the gesture state after 220 ms. Cancelling during the delay skips the clear.
 */
suspend fun resetNavGestureAfterCloseTab(navGestureState: MutableState<NavGestureState?>) {
    delay(220L)
    navGestureState.value = null
}
