/*
 * Suspends the calling coroutine for a fixed pause, then clears the shared gesture state to null
 * so observing composables recompose.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the gesture state after 200 ms. If cancelled during the delay, the state stays set.
 */
suspend fun resetNavGestureAfterSecondFinger(navGestureState: MutableState<NavGestureState?>) {
    delay(200L)
    navGestureState.value = null
}
