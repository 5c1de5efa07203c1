/*
 * Adapts View.OnTouchListener to the top-level handleTouch function. onTouch passes along every
 * constructor value, plus the nullable view and event as they came, and returns handleTouch's
 * result. The gesture flags, timestamps and positions are Kotlin Ref holders, so any handler that
 * writes them keeps those values across events. The Compose values are read-only State holders,
 * except navGestureState, which is the one MutableState a handler could write. handleTouch as
 * shown ignores its arguments and returns false, so onTouch never consumes an event.
 */
package com.talvora.displaystudio.ui.components

import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no gesture state of its own: every field refers to a holder owned elsewhere. Listeners
 * built from the same Refs therefore share one gesture state, and a new listener starts from
 * whatever those Refs already hold.
 */
class VideoPreviewTouchListener(
    val touchActive: Ref.BooleanRef,
    val longPressTriggered: Ref.BooleanRef,
    val dragging: Ref.BooleanRef,
    val downX: Ref.FloatRef,
    val downY: Ref.FloatRef,
    val pendingTap: Ref.BooleanRef,
    val gestureStart: Ref.ObjectRef<Any?>,
    val scope: CoroutineScope,
    val tapHandled: Ref.BooleanRef,
    val downTime: Ref.LongRef,
    val moved: Ref.BooleanRef,
    val swipeConsumed: Ref.BooleanRef,
    val lastX: Ref.FloatRef,
    val isNavVisible: State<Boolean>,
    val zoomEnabled: State<Boolean>,
    val hasNavigation: State<Boolean>,
    val previewReady: State<Boolean>,
    val isLocked: State<Boolean>,
    val navGestureState: MutableState<NavGestureState?>,
    val controlsVisible: State<Boolean>,
    val videoWidth: State<Int>,
    val videoHeight: State<Int>,
    val lastY: Ref.FloatRef
) : View.OnTouchListener { override fun onTouch(v: View?, event: MotionEvent?): Boolean { return handleTouch(
    touchActive = touchActive,
    longPressTriggered = longPressTriggered,
    dragging = dragging,
    downX = downX,
    downY = downY,
    pendingTap = pendingTap,
    gestureStart = gestureStart,
    scope = scope,
    tapHandled = tapHandled,
    downTime = downTime,
    moved = moved,
    swipeConsumed = swipeConsumed,
    lastX = lastX,
    isNavVisible = isNavVisible,
    zoomEnabled = zoomEnabled,
    hasNavigation = hasNavigation,
    previewReady = previewReady,
    isLocked = isLocked,
    navGestureState = navGestureState,
    controlsVisible = controlsVisible,
    videoWidth = videoWidth,
    videoHeight = videoHeight,
    lastY = lastY,
    v = v,
    event = event
) } }

/**
 * The listener's handler. Its inputs hold gesture flags, positions and gesture state but no touch
 * sink, and VideoPreviewBoxContent attaches its own closure with the sink and the full gesture
 * handling; with no sink the event is left unconsumed, as that handler does when it has none.
 */
@Suppress("UNUSED_PARAMETER")
fun handleTouch(
    touchActive: Ref.BooleanRef, longPressTriggered: Ref.BooleanRef, dragging: Ref.BooleanRef,
    downX: Ref.FloatRef, downY: Ref.FloatRef, pendingTap: Ref.BooleanRef, gestureStart: Ref.ObjectRef<Any?>,
    scope: CoroutineScope, tapHandled: Ref.BooleanRef, downTime: Ref.LongRef, moved: Ref.BooleanRef,
    swipeConsumed: Ref.BooleanRef, lastX: Ref.FloatRef, isNavVisible: State<Boolean>, zoomEnabled: State<Boolean>,
    hasNavigation: State<Boolean>, previewReady: State<Boolean>, isLocked: State<Boolean>,
    navGestureState: MutableState<NavGestureState?>, controlsVisible: State<Boolean>, videoWidth: State<Int>,
    videoHeight: State<Int>, lastY: Ref.FloatRef, v: View?, event: MotionEvent?
): Boolean = false
