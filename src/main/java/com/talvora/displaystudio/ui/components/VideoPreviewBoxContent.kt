/*
 * Lays out a live video preview inside a box with constraints and turns touches on it into remote
 * input events. The invoke operator picks a size modifier from the scale mode and hosts one
 * SurfaceView for the H.264 path. For JPEG streams it adds a second SurfaceView that takes the
 * visible size, then stacks an idle placeholder, the edge-swipe indicator and the caller's
 * overlays on top. Each SurfaceView passes its surface lifecycle to its own pair of callbacks and
 * gets a touch listener that reads its inputs from State objects when each event arrives. The
 * listener keeps mutable gesture state in its own closure for each view and forwards normalized
 * coordinates through the touch callback. It also writes edge-swipe progress into the shared
 * navGestureState, which coroutines launched on the supplied scope later reset.
 */
package com.talvora.displaystudio.ui.components

import android.content.Context
import android.graphics.PixelFormat
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talvora.displaystudio.aoa.VideoFrameHeader
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.VideoScaleMode
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Renders the video preview area (SurfaceView(s) + overlays).
 */
class VideoPreviewBoxContent(
    private val scaleMode: VideoScaleMode,
    private val videoWidth: Int,
    private val videoHeight: Int,
    private val aspectRatio: Float,
    private val isJpegStream: Boolean,
    private val isStreaming: Boolean,
    private val overlayContent: @Composable BoxScope.() -> Unit,
    private val onSurfaceAvailable: (Surface) -> Unit,
    private val onSurfaceDestroyed: () -> Unit,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val currentIsStreaming: androidx.compose.runtime.State<Boolean>,
    private val currentOnTouchEvent: androidx.compose.runtime.State<((Int, Int, Float, Float, Float, Int) -> Unit)?>,
    private val currentOnToggleScaleMode: androidx.compose.runtime.State<() -> Unit>,
    private val currentInputMode: androidx.compose.runtime.State<InputInteractionMode>,
    private val currentIsBrowserSource: androidx.compose.runtime.State<Boolean>,
    private val navGestureState: MutableState<NavGestureState?>,
    private val currentCanGoBack: androidx.compose.runtime.State<Boolean>,
    private val currentCanGoForward: androidx.compose.runtime.State<Boolean>,
    private val currentActiveTabId: androidx.compose.runtime.State<Int>,
    private val onJpegSurfaceAvailable: (Surface) -> Unit,
    private val onJpegSurfaceDestroyed: () -> Unit,
) {
    /**
     * Must be called from a BoxWithConstraints content lambda. Children are emitted into that box
     * in order, so each later child draws above the earlier ones, and overlayContent, emitted
     * last, ends up on top.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        val maxWidthPx = with(density) { scope.maxWidth.toPx() }
        val maxHeightPx = with(density) { scope.maxHeight.toPx() }

        // One size modifier is shared by whichever SurfaceView is visible. Both views therefore
        // occupy the same area in the box.
        val videoModeModifier = when (scaleMode) {
            VideoScaleMode.ORIGINAL -> {
                // ORIGINAL shows the frame at its native pixel size by converting pixels to dp
                // with the current density. For example, 1280x720 px at density 2 becomes 640x360
                // dp, which is again 1280x720 physical pixels. Until both dimensions are known and
                // positive, it falls back to the FIT_HEIGHT layout.
                if (videoWidth > 0 && videoHeight > 0) {
                    with(density) {
                        Modifier.size(videoWidth.toDp(), videoHeight.toDp())
                    }
                } else {
                    Modifier.fillMaxHeight().aspectRatio(aspectRatio)
                }
            }
            // The fit modes fill one axis of the box and let aspectRatio derive the other. The
            // ratio must be positive, because Compose's aspectRatio modifier rejects zero or
            // negative values.
            VideoScaleMode.FIT_WIDTH -> Modifier.fillMaxWidth().aspectRatio(aspectRatio)
            VideoScaleMode.FIT_HEIGHT -> Modifier.fillMaxHeight().aspectRatio(aspectRatio)
        }
        // For JPEG streams the H.264 view stays in the composition at 1 dp instead of being
        // removed. Its SurfaceView is therefore not detached when the stream type changes, and the
        // JPEG view below takes the real preview size.
        val h264PreviewModifier = if (isJpegStream) Modifier.size(1.dp) else videoModeModifier

        // The factory runs only when this slot first creates its view. The surface callbacks
        // captured here are those of the instance that created it, while touch handling reads its
        // State fields on every event.
        AndroidView(
            factory = { context ->
                createPreviewSurface(context, onSurfaceAvailable, onSurfaceDestroyed)
            },
            modifier = h264PreviewModifier
        )

        // A second SurfaceView with its own lifecycle callbacks receives the JPEG frames and gets
        // the same touch listener logic, with separate gesture state.
        if (isJpegStream) {
            AndroidView(
                factory = { context ->
                    createPreviewSurface(context, onJpegSurfaceAvailable, onJpegSurfaceDestroyed)
                },
                modifier = videoModeModifier
            )
        }

        // When not streaming, an opaque black box with a centered label is drawn over the whole
        // area. The surfaces underneath still exist and keep their callbacks.
        if (!isStreaming) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Acme Display",
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = 1.5.sp
                )
            }
        }

        // Chrome-style edge swipe navigation indicator overlay
        ChromeGestureNavIndicator(
            state = navGestureState.value
        )

        // The BoxWithConstraintsScope is also a BoxScope, so caller overlays can use align and are
        // drawn above the surfaces, the placeholder and the swipe indicator.
        overlayContent(scope)
    }

    /**
     * Builds one preview SurfaceView. It wires its holder callbacks to the given lambdas and
     * attaches the touch listener, so both preview views behave the same apart from where their
     * surfaces go.
     */
    private fun createPreviewSurface(
        context: Context,
        available: (Surface) -> Unit,
        destroyed: () -> Unit
    ): SurfaceView {
        return SurfaceView(context).apply {
            // Puts the surface in the media-overlay layer, which is drawn above ordinary
            // SurfaceViews of the window but behind the window's own content.
            setZOrderMediaOverlay(true)
            holder.setFormat(PixelFormat.RGBA_8888)
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    // The consumer receives the holder's Surface as soon as it exists. It must
                    // stop drawing into it when the destroyed callback fires.
                    available(holder.surface)
                }

                // Size and format changes are not passed on. Consumers only learn about creation
                // and destruction.
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // Called when the holder's surface goes away, for example when the view leaves
                    // the composition or the window is hidden.
                    destroyed()
                }
            })
            // Each SurfaceView gets its own listener closure, so the gesture variables below are
            // separate for the H.264 and JPEG views.
            attachPreviewTouchListener(this)
        }
    }

    /**
     * Touch gesture state. Reads current values from [currentIsStreaming],
     * [currentOnTouchEvent], and [currentOnToggleScaleMode] to always use
     * the latest composition state.
     */
    private fun SurfaceView.attachPreviewTouchListener(view: SurfaceView) {
        // Edge-swipe state. A candidate is a touch that started in the edge strip of a browser
        // source. It becomes active once it moves inward past the slop, and isEdgeSwipeBack
        // records whether it began at the left edge.
        var isEdgeSwipeCandidate = false
        var isEdgeSwipeActive = false
        var isEdgeSwipeBack = false
        // Coordinates of the touch that started the candidate. Every later dx and dy, on move and
        // on release, is measured from here.
        var edgeStartX = 0f
        var edgeStartY = 0f
        // Readiness reported on the previous move. It is compared with the new value so the tick
        // haptic fires only when readiness changes.
        var lastActivated = false
        // Also provides the hysteresis for the close-tab zone, and it is the action committed on
        // release.
        var lastAction = GestureNavAction.BACK // Tracks the current gesture action
        // Mouse mode only. It is set when a second finger lands and makes single-finger events be
        // ignored until that finger lifts or is cancelled.
        var isMultiTouchSession = false
        var twoFingerDownTime = 0L
        var isTwoFingerTap = false
        // Two-finger scroll state
        var isTwoFingerScrolling = false
        // The last centroid Y used for scrolling. Before scrolling starts it holds the centroid
        // from the moment the fingers went down.
        var lastTwoFingerY = 0f
        // Sub-threshold remainder of scroll movement. Nothing resets it between gestures, so
        // leftover pixels carry over into the next two-finger scroll.
        var scrollAccumulator = 0f

        // Turns raw centroid movement into whole scroll steps. It adds the delta to the
        // accumulator and sends one fixed-size step for each full threshold crossed, keeping the
        // remainder. If no handler is set, it returns before accumulating.
        fun dispatchAccumulatedScroll(
            deltaYPx: Float,
            screenX: Float, screenY: Float,
            inputMode: Int
        ) {
            val handler = currentOnTouchEvent.value ?: return
            scrollAccumulator += deltaYPx
            // Example: the accumulator is 0, then moves of 10 and 30 px arrive. The first sends
            // nothing. The second brings the total to 40, sends two positive steps and leaves 4.
            val threshold = 18f
            while (scrollAccumulator >= threshold) {
                // Downward finger movement (positive deltaY) sends the positive fixed value in the
                // pressure slot, and upward movement sends the negative one. The pointer id is
                // always 0.
                handler(VideoFrameHeader.TOUCH_ACTION_SCROLL, 0, screenX, screenY, 120f, inputMode)
                scrollAccumulator -= threshold
            }
            while (scrollAccumulator <= -threshold) {
                handler(VideoFrameHeader.TOUCH_ACTION_SCROLL, 0, screenX, screenY, -120f, inputMode)
                scrollAccumulator += threshold
            }
        }

        // Handles one MotionEvent. It returns true when the event is consumed and false when the
        // preview is idle or unsized, so the view does not keep receiving that gesture.
        fun handleTouch(view: android.view.View, event: MotionEvent): Boolean {
            // State values are read on every event, so changes to streaming, handler or input mode
            // take effect on the next touch without rebuilding the view.
            val streaming = currentIsStreaming.value
            val onTouch = currentOnTouchEvent.value
            val onToggle = currentOnToggleScaleMode.value
            val inputMode = currentInputMode.value
            if (!streaming || onTouch == null) return false
            val viewW = view.width.toFloat()
            val viewH = view.height.toFloat()
            // A view that has not been laid out has zero size. Returning here avoids dividing by
            // zero in every normalization below.
            if (viewW <= 0f || viewH <= 0f) return false
            val isMouseMode = inputMode == InputInteractionMode.MOUSE
            // Input mode passed to the touch handler: 1 for mouse, 0 for touch
            val inputModeCode = if (isMouseMode) VideoFrameHeader.TOUCH_FLAG_MOUSE else VideoFrameHeader.TOUCH_FLAG_TOUCH

            // Three-finger press toggles the scale mode
            if (event.pointerCount >= 3 && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                // This fires on the pointer-down of the third finger and again for any further
                // finger. Each of those toggles the scale mode once, and the event is not
                // forwarded.
                onToggle()
                return true
            }

            // Mouse mode: two-finger tap and scroll, single-finger pointer mapping
            if (isMouseMode) {
                // On the first multi-finger event of a session, a single cancel is sent so the
                // remote side drops any press begun by the first finger.
                if (event.pointerCount >= 2 && !isMultiTouchSession) {
                    isMultiTouchSession = true
                    onTouch(VideoFrameHeader.TOUCH_ACTION_CANCEL, 0, 0f, 0f, 0f, inputModeCode)
                }
                if (event.pointerCount == 2) {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            // Each new pair of fingers starts as a possible tap. Its down time and
                            // starting centroid are recorded for the checks on move and up.
                            twoFingerDownTime = System.currentTimeMillis()
                            isTwoFingerTap = true
                            isTwoFingerScrolling = false
                            lastTwoFingerY = (event.getY(0) + event.getY(1)) / 2f
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val centroidY = (event.getY(0) + event.getY(1)) / 2f
                            val deltaY = centroidY - lastTwoFingerY
                            // A centroid move over 4 px from where the fingers came down turns the
                            // tap into a scroll, and the tap cannot be recovered for this pair of
                            // fingers.
                            if (abs(deltaY) > 4f) {
                                isTwoFingerTap = false
                                isTwoFingerScrolling = true
                            }
                            if (isTwoFingerScrolling) {
                                // Dividing the sum of both X values by twice the width gives the
                                // centroid's X as a 0..1 fraction. For example, fingers at 200 and
                                // 400 on an 800 px view give 600/1600 = 0.375.
                                val sX = ((event.getX(0) + event.getX(1)) / (viewW * 2f)).coerceIn(0f, 1f)
                                val sY = (centroidY / viewH).coerceIn(0f, 1f)
                                dispatchAccumulatedScroll(deltaY, sX, sY, inputModeCode)
                                // The baseline moves only while scrolling, so each later delta is
                                // incremental rather than measured from the touch-down point.
                                lastTwoFingerY = centroidY
                            }
                        }
                        MotionEvent.ACTION_POINTER_UP -> {
                            // Quick two-finger tap without scrolling
                            if (isTwoFingerTap && !isTwoFingerScrolling &&
                                System.currentTimeMillis() - twoFingerDownTime < 350L
                            ) {
                                // The tap position is the first pointer's, not the centroid. A
                                // fixed mode value of 3 is sent for the down/up pair instead of
                                // inputModeCode.
                                val normalizedX = (event.getX(0) / viewW).coerceIn(0f, 1f)
                                val normalizedY = (event.getY(0) / viewH).coerceIn(0f, 1f)
                                onTouch(VideoFrameHeader.TOUCH_ACTION_DOWN, 0, normalizedX, normalizedY, 1f, 3)
                                onTouch(VideoFrameHeader.TOUCH_ACTION_UP, 0, normalizedX, normalizedY, 1f, 3)
                                isTwoFingerTap = false
                            }
                            // Lifting either finger ends scrolling. A single-finger branch that
                            // follows is then not blocked by the scroll flag.
                            isTwoFingerScrolling = false
                        }
                    }
                } else if (event.pointerCount == 1 && !isTwoFingerScrolling) {
                    // The remaining finger of a two-finger session sends nothing. The session ends
                    // only on its final UP or CANCEL, and the next single-finger gesture is then
                    // mapped again.
                    if (isMultiTouchSession) {
                        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                            isMultiTouchSession = false
                        }
                    } else {
                        // Only the four basic actions are mapped. Any other masked action yields
                        // -1 and is dropped.
                        val action = when (event.actionMasked) {
                            MotionEvent.ACTION_DOWN -> VideoFrameHeader.TOUCH_ACTION_DOWN
                            MotionEvent.ACTION_UP -> VideoFrameHeader.TOUCH_ACTION_UP
                            MotionEvent.ACTION_MOVE -> VideoFrameHeader.TOUCH_ACTION_MOVE
                            MotionEvent.ACTION_CANCEL -> VideoFrameHeader.TOUCH_ACTION_CANCEL
                            else -> -1
                        }
                        if (action != -1) {
                            val normalizedX = (event.x / viewW).coerceIn(0f, 1f)
                            val normalizedY = (event.y / viewH).coerceIn(0f, 1f)
                            // Pressure is clamped to 0..1, because some devices report values
                            // above 1.
                            val screenPressure = event.pressure.coerceIn(0f, 1f)
                            onTouch(action, 0, normalizedX, normalizedY, screenPressure, inputModeCode)
                        }
                    }
                }
                // Mouse mode consumes every event, including three-or-more-finger moves that match
                // neither branch above.
                return true
            }

            // Touch mode: full gesture handling
            when (event.actionMasked) {
                // A second finger cancels any active edge swipe: the indicator is marked dismissed
                // and reset later. The finger's down is still forwarded under its own pointer id.
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (isEdgeSwipeActive) {
                        navGestureState.value = navGestureState.value?.copy(isDismissed = true)
                        coroutineScope.launch { resetNavGestureAfterSecondFinger(navGestureState) }
                    }
                    isEdgeSwipeCandidate = false; isEdgeSwipeActive = false
                    val index = event.actionIndex
                    val pointerId = event.getPointerId(index)
                    val screenX = event.getX(index)
                    val screenY = event.getY(index)
                    val normalizedX = (screenX / viewW).coerceIn(0f, 1f)
                    val normalizedY = (screenY / viewH).coerceIn(0f, 1f)
                    val screenPressure = event.getPressure(index).coerceIn(0f, 1f)
                    onTouch(VideoFrameHeader.TOUCH_ACTION_DOWN, pointerId, normalizedX, normalizedY, screenPressure, inputModeCode)
                }
                // The first finger is always forwarded as a down, even when it starts an
                // edge-swipe candidate. A cancel is sent later if the swipe activates.
                MotionEvent.ACTION_DOWN -> {
                    val pointerId = event.getPointerId(0)
                    val screenX = event.getX(0)
                    val screenY = event.getY(0)
                    val normalizedX = (screenX / viewW).coerceIn(0f, 1f)
                    val normalizedY = (screenY / viewH).coerceIn(0f, 1f)
                    val screenPressure = event.getPressure(0).coerceIn(0f, 1f)
                    // The edge strip is the smaller of 8% of the width and 44 dp. For example, a
                    // 1080 px wide view at density 2.75 gives min(86.4, 121) = 86.4 px.
                    val edgeWidth = minOf(viewW * 0.08f, view.resources.displayMetrics.density * 44f)
                    if (currentIsBrowserSource.value && screenX <= edgeWidth) {
                        isEdgeSwipeCandidate = true
                        isEdgeSwipeActive = false
                        isEdgeSwipeBack = true
                        edgeStartX = screenX
                        edgeStartY = screenY
                        lastActivated = false
                        lastAction = GestureNavAction.BACK
                    } else if (currentIsBrowserSource.value && screenX >= viewW - edgeWidth) {
                        isEdgeSwipeCandidate = true
                        isEdgeSwipeActive = false
                        isEdgeSwipeBack = false
                        edgeStartX = screenX
                        edgeStartY = screenY
                        lastActivated = false
                        lastAction = GestureNavAction.FORWARD
                    } else {
                        isEdgeSwipeCandidate = false; isEdgeSwipeActive = false
                    }
                    onTouch(VideoFrameHeader.TOUCH_ACTION_DOWN, pointerId, normalizedX, normalizedY, screenPressure, inputModeCode)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Edge tracking runs only while exactly one finger is down. A candidate that
                    // never activates still falls through below and forwards its moves normally.
                    if (event.pointerCount == 1 && isEdgeSwipeCandidate) {
                        val dx = event.getX(0) - edgeStartX
                        val dy = event.getY(0) - edgeStartY
                        // Example at density 3: the commit distance is 204 px and the slop is 42
                        // px.
                        val commitDistance = view.resources.displayMetrics.density * 68f
                        val slop = view.resources.displayMetrics.density * 14f
                        if (!isEdgeSwipeActive) {
                            // Horizontal means |dx| is more than 1.25 times |dy|. For example, dx
                            // 60 and dy 40 pass, because 60 > 50, while dx 60 and dy 50 do not.
                            val isHorizontal = abs(dx) > abs(dy) * 1.25f
                            val movingTowardBack = if (isEdgeSwipeBack) dx > slop else dx < -slop
                            if (isHorizontal && movingTowardBack) {
                                isEdgeSwipeActive = true
                                // On activation a cancel is sent for the finger whose down was
                                // already forwarded, so the page does not also see the drag.
                                onTouch(VideoFrameHeader.TOUCH_ACTION_CANCEL, event.getPointerId(0), 0f, 0f, 0f, inputModeCode)
                            } else if (abs(dy) > abs(dx) && abs(dy) > view.resources.displayMetrics.density * 20f) {
                                // A mostly vertical move of more than 20 dp drops the candidate
                                // for good. The touch then behaves as a normal drag.
                                isEdgeSwipeCandidate = false
                            }
                        }
                        if (isEdgeSwipeActive) {
                            val x = event.getX(0)
                            val y = event.getY(0)
                            // absDx is the distance moved inward from the starting edge. It is
                            // positive for a left-edge swipe moving right and for a right-edge
                            // swipe moving left.
                            val absDx = if (isEdgeSwipeBack) dx else -dx

                            // Condition based on swipe direction and whether command exists.
                            val canExecuteAction = if (isEdgeSwipeBack) currentCanGoBack.value else currentCanGoForward.value

                            // Gated Threshold Logic: Once a gesture enters the "Done" zone (x >= 0.5W),
                            // it stays there unless the user moves back below 40% of the width.
                            // This stabilizes the "Release to X" text.
                            val executionAction: GestureNavAction = if (isEdgeSwipeBack) {
                                // Hysteresis example on a 1000 px wide view: CLOSE_TAB starts at x
                                // 500 and stays until x drops below 400. An x of 450 therefore
                                // means CLOSE_TAB when already in that zone and BACK when coming
                                // from below.
                                if (lastAction == GestureNavAction.CLOSE_TAB) {
                                    // Sticking until user pulls back to 40% of screen
                                    if (x >= 0.4f * viewW) GestureNavAction.CLOSE_TAB else GestureNavAction.BACK
                                } else {
                                    // Entering close zone at 50%
                                    if (x >= viewW * 0.5f) {
                                        GestureNavAction.CLOSE_TAB
                                    } else {
                                        GestureNavAction.BACK
                                    }
                                }
                            } else {
                                GestureNavAction.FORWARD
                            }

                            // Haptic feedback on transition if different from last reported action
                            if (executionAction != lastAction) {
                                lastAction = executionAction
                                view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                            }

                            // Visual progress consistency
                            val visualProgress = if (executionAction == GestureNavAction.CLOSE_TAB) {
                                ((x - 0.5f * viewW) / (viewW * 0.25f)).coerceIn(0f, 1f) * 0.3f + 1.0f
                            } else {
                                // Example with a commit distance of 204 px and absDx of 102:
                                // progress is 0.5 when the action is available. When it is not
                                // available, the damped value is 0.225, and it never exceeds 0.6.
                                if (canExecuteAction) {
                                    (absDx / commitDistance).coerceIn(0f, 1.3f)
                                } else {
                                    (absDx / commitDistance * 0.45f).coerceIn(0f, 0.6f)
                                }
                            }

                            // Back and forward become ready only at the full commit distance and
                            // only when the action is available. Close-tab is always ready.
                            val isReady = if (executionAction == GestureNavAction.CLOSE_TAB) true 
                                          else (canExecuteAction && absDx >= commitDistance)
                            // The readiness tick is skipped for close-tab, because entering that
                            // zone already ticked on the action change above.
                            if (executionAction != GestureNavAction.CLOSE_TAB && isReady != lastActivated) {
                                lastActivated = isReady
                                if (isReady) view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                            }
                            // A fresh state is written on every active move. The indicator reads
                            // it from navGestureState.
                            navGestureState.value = NavGestureState(
                                isBack = isEdgeSwipeBack,
                                progress = visualProgress,
                                currentX = x,
                                currentY = y,
                                action = executionAction,
                                isActivated = isReady
                            )
                            return true
                        }
                    }
                    // Moves from an active swipe are never forwarded, including any with more than
                    // one pointer.
                    if (isEdgeSwipeActive) return true
                    // Every pointer is forwarded on each move with its own id, because one MOVE
                    // event carries the positions of all pointers.
                    for (index in 0 until event.pointerCount) {
                        val pointerId = event.getPointerId(index)
                        val screenX = event.getX(index)
                        val screenY = event.getY(index)
                        val normalizedX = (screenX / viewW).coerceIn(0f, 1f)
                        val normalizedY = (screenY / viewH).coerceIn(0f, 1f)
                        val screenPressure = event.getPressure(index).coerceIn(0f, 1f)

                        onTouch(VideoFrameHeader.TOUCH_ACTION_MOVE, pointerId, normalizedX, normalizedY, screenPressure, inputModeCode)
                    }
                }
                // A non-final finger lifting is forwarded as an up for that pointer only.
                MotionEvent.ACTION_POINTER_UP -> {
                    val index = event.actionIndex
                    val pointerId = event.getPointerId(index)
                    val screenX = event.getX(index)
                    val screenY = event.getY(index)
                    val normalizedX = (screenX / viewW).coerceIn(0f, 1f)
                    val normalizedY = (screenY / viewH).coerceIn(0f, 1f)
                    val screenPressure = event.getPressure(index).coerceIn(0f, 1f)
                    onTouch(VideoFrameHeader.TOUCH_ACTION_UP, pointerId, normalizedX, normalizedY, screenPressure, inputModeCode)
                }
                // An active edge swipe ends here. The original touch was already cancelled
                // remotely, so no up is forwarded on any path of this branch.
                MotionEvent.ACTION_UP -> {
                    if (isEdgeSwipeActive) {
                        isEdgeSwipeActive = false
                        isEdgeSwipeCandidate = false

                        // The action comes from the last move and is not recomputed from the
                        // release position.
                        val actionToExecute = lastAction
                        // Synchronize visibility check with the move logic
                        val canExecuteAction = if (isEdgeSwipeBack) currentCanGoBack.value else currentCanGoForward.value

                        // Release logic uses dx relative to edgeStartX
                        val x = event.getX(0)
                        // Readiness is recomputed from the release X using the same rule as on
                        // move. Movement between the last move and release can therefore change
                        // the outcome.
                        val dx = x - edgeStartX
                        val absDx = if (isEdgeSwipeBack) dx else -dx
                        val commitDistance = view.resources.displayMetrics.density * 68f

                        // Consistent "Ready" calculation
                        val isReadyToCommit = if (actionToExecute == GestureNavAction.CLOSE_TAB) true 
                                             else (canExecuteAction && absDx >= commitDistance)

                        // Not far enough: reset the indicator
                        if (!isReadyToCommit) {
                            navGestureState.value = navGestureState.value?.copy(isDismissed = true)
                            coroutineScope.launch { resetNavGestureAfterShortSwipe(navGestureState) }
                            return true
                        }

                        when (actionToExecute) {
                            GestureNavAction.CLOSE_TAB -> {
                                navGestureState.value = navGestureState.value?.copy(
                                    action = GestureNavAction.CLOSE_TAB,
                                    isCommitted = true
                                )
                                view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM)
                                // The active tab id travels in the pointer-id slot. Zero and
                                // negative ids are sent as 0.
                                val tabIndex = if (currentActiveTabId.value > 0) currentActiveTabId.value else 0
                                onTouch(VideoFrameHeader.TOUCH_ACTION_TAB_CLOSE, tabIndex, 0f, 0f, 1f, inputModeCode)
                                coroutineScope.launch {
                                    resetNavGestureAfterCloseTab(navGestureState)
                                }
                            }
                            GestureNavAction.BACK,
                            GestureNavAction.FORWARD -> {
                                navGestureState.value = navGestureState.value?.copy(
                                    action = actionToExecute,
                                    isCommitted = true
                                )
                                view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM)
                                // The event is chosen by the starting edge, so a left-edge swipe
                                // sends back and a right-edge swipe sends forward. Forward carries
                                // 1f as its X.
                                if (isEdgeSwipeBack) {
                                    onTouch(VideoFrameHeader.TOUCH_ACTION_NAV_BACK, 0, 0f, 0f, 1f, inputModeCode)
                                } else {
                                    onTouch(VideoFrameHeader.TOUCH_ACTION_NAV_FORWARD, 0, 1f, 0f, 1f, inputModeCode)
                                }
                                coroutineScope.launch {
                                    resetNavGestureAfterNavigation(navGestureState)
                                }
                            }
                        }
                        return true
                    }
                    // A normal final up clears any candidate that never activated, so the next
                    // touch starts fresh.
                    isEdgeSwipeCandidate = false
                    val pointerId = event.getPointerId(0)
                    val screenX = event.getX(0)
                    val screenY = event.getY(0)
                    val normalizedX = (screenX / viewW).coerceIn(0f, 1f)
                    val normalizedY = (screenY / viewH).coerceIn(0f, 1f)
                    val screenPressure = event.getPressure(0).coerceIn(0f, 1f)
                    onTouch(VideoFrameHeader.TOUCH_ACTION_UP, pointerId, normalizedX, normalizedY, screenPressure, inputModeCode)
                }
                // A system cancel of an active swipe dismisses the indicator like a short swipe.
                // Then every pointer still in the event is forwarded as a cancel.
                MotionEvent.ACTION_CANCEL -> {
                    if (isEdgeSwipeActive) {
                        isEdgeSwipeActive = false
                        isEdgeSwipeCandidate = false
                        navGestureState.value = navGestureState.value?.copy(isDismissed = true)
                        coroutineScope.launch {
                            resetNavGestureAfterCancel(navGestureState)
                        }
                    }
                    isEdgeSwipeCandidate = false
                    for (index in 0 until event.pointerCount) {
                        val pointerId = event.getPointerId(index)
                        val screenX = event.getX(index)
                        val screenY = event.getY(index)
                        val normalizedX = (screenX / viewW).coerceIn(0f, 1f)
                        val normalizedY = (screenY / viewH).coerceIn(0f, 1f)
                        // Cancels carry zero pressure but keep each pointer's last normalized
                        // position.
                        onTouch(VideoFrameHeader.TOUCH_ACTION_CANCEL, pointerId, normalizedX, normalizedY, 0f, inputModeCode)
                    }
                }
            }
            return true
        }
        // The listener owns all gesture state above through the closure. Replacing it would
        // discard that state in the middle of a gesture.
        view.setOnTouchListener { view, event -> handleTouch(view, event) }
    }
}
