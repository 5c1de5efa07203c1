/*
 * Suspends for a fixed pause, then writes null into the shared gesture state so every composable
 * reading it recomposes with no gesture.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the gesture state after 200 ms. Cancelling during the delay skips the clear.
 */
suspend fun resetNavGestureAfterCancel(navGestureState: MutableState<NavGestureState?>) {
    delay(200L)
    navGestureState.value = null
}
