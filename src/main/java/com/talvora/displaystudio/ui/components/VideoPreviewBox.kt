package com.talvora.displaystudio.ui.components

import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.model.VideoScaleMode

/**
 * Video preview container. With [showOverlay] the video fills the available space on a
 * black background; otherwise it is framed with rounded corners and a thin outline.
 * A tap anywhere calls [onSurfaceClicked].
 *
 * The display ratio handed to the content is [width] / [height] clamped to 0.5..3.0,
 * or 16:9 when either dimension is unknown.
 *
 * @param onTouchInterceptor Callback forwarding pointer actions to the remote device.
 *   Signature: (action, finger, x, y, pressure, buttons).
 * @param overlayContent Composable overlay drawn inside the video frame.
 */
@Composable
fun VideoPreviewBox(
    connectionState: StreamConnectionState,
    width: Int,
    height: Int,
    scaleMode: VideoScaleMode,
    isStreamActive: Boolean,
    onSurfaceClicked: () -> Unit,
    onSurfaceAvailable: (Surface) -> Unit,
    onSurfaceDestroyed: () -> Unit,
    isJpegMode: Boolean = false,
    onJpegSurfaceAvailable: (Surface) -> Unit = {},
    onJpegSurfaceDestroyed: () -> Unit = {},
    modifier: Modifier = Modifier,
    showOverlay: Boolean = false,
    inputMode: InputInteractionMode = InputInteractionMode.TOUCH,
    canGoBack: Boolean = true,
    canGoForward: Boolean = false,
    browserTabsVisible: Boolean = true,
    activeTabId: Int = -1,
    onTouchInterceptor: ((action: Int, finger: Int, x: Float, y: Float, pressure: Float, buttons: Int) -> Unit)? = null,
    overlayContent: @Composable BoxScope.() -> Unit = {},
) {
    // Latest values for callbacks and flags read inside long-lived closures
    val currentIsStreamActive = rememberUpdatedState(isStreamActive)
    val currentOnTouchInterceptor = rememberUpdatedState(onTouchInterceptor)
    val currentOnSurfaceClicked = rememberUpdatedState(onSurfaceClicked)
    val currentInputMode = rememberUpdatedState(inputMode)
    val currentBrowserTabsVisible = rememberUpdatedState(browserTabsVisible)
    val currentCanGoBack = rememberUpdatedState(canGoBack)
    val currentCanGoForward = rememberUpdatedState(canGoForward)
    val currentActiveTabId = rememberUpdatedState(activeTabId)

    // Coroutines launched from this scope are cancelled when the preview leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Navigation gesture state shared with the content; starts as null.
    val lastNavProgressState = remember { mutableStateOf<NavGestureState?>(null) }

    // Width over height, clamped to 0.5..3.0 so extreme sizes cannot collapse or overstretch the
    // frame. For example, 1920x1080 gives 1.78, 720x2400 gives 0.3 and is raised to 0.5, and a
    // zero or negative dimension falls back to 16:9 (1.78).
    val displayRatio = if (width > 0 && height > 0) {
        (width.toFloat() / height.toFloat()).coerceIn(0.5f, 3.0f)
    } else {
        16f / 9f
    }
    // In both layouts a tap anywhere on the box calls onSurfaceClicked directly, not through the
    // updated-state copy.
    val outerModifier = if (showOverlay) {
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(onClick = onSurfaceClicked)
    } else {
        // Clipping before the background keeps the black fill inside the rounded corners. The
        // border comes after, so it is drawn over the fill along the same 16.dp shape.
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .clickable(onClick = onSurfaceClicked)
    }

    BoxWithConstraints(
        modifier = outerModifier,
        contentAlignment = Alignment.Center,
    ) {
        // The current* State holders are handed over, so the content and its touch listener read
        // the latest values at each use.
        VideoPreviewBoxContent(
            scaleMode,
            width,
            height,
            displayRatio,
            isJpegMode,
            isStreamActive,
            overlayContent,
            onSurfaceAvailable,
            onSurfaceDestroyed,
            coroutineScope,
            currentIsStreamActive,
            currentOnTouchInterceptor,
            currentOnSurfaceClicked,
            currentInputMode,
            currentBrowserTabsVisible,
            lastNavProgressState,
            currentCanGoBack,
            currentCanGoForward,
            currentActiveTabId,
            onJpegSurfaceAvailable,
            onJpegSurfaceDestroyed
        )(this)
    }
}
