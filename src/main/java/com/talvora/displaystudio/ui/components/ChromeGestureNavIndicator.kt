/*
 * Draws a pill-shaped bubble that slides in from the left or right screen edge while a navigation
 * gesture is tracked, driven entirely by the NavGestureState passed in. Progress, activation,
 * commit and dismissal flags are mapped to target scale, opacity, colour, width and horizontal
 * offset, and each target is smoothed by its own Compose animation. Committed or dismissed states
 * fade the bubble out while scaling it up or down. Inside the bubble a Canvas strokes a chevron or
 * cross for the action, with a text label added for closing a tab.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Chrome-style edge bubble shown while a back/forward or close-tab gesture is in progress.
 */
@Composable
fun ChromeGestureNavIndicator(
    state: NavGestureState?,
    modifier: Modifier = Modifier,
    edgeInset: Dp = 0.dp,
) {
    // A null state composes nothing, so the bubble disappears without any fade; the fade-out only
    // plays while a committed or dismissed state is still being passed.
    val s = state ?: return
    val density = LocalDensity.current
    val isBack = s.isBack
    val isActivated = s.isActivated
    val gp = s.progress
    val action = s.action
    val isCloseTab = action == GestureNavAction.CLOSE_TAB

    // Smoothed progress drives only the travel distance; scale and alpha targets use raw gp so
    // they are not delayed by this spring.
    val animatedGp by animateFloatAsState(
        targetValue = gp,
        animationSpec = spring(stiffness = 400f),
        label = "gesture_progress",
    )

    // Commit and dismiss are checked first so they override the action-based sizes. Otherwise
    // scale grows with progress: gp 0.5 gives 0.68 + 0.21 = 0.89, and gp 1.0 gives 1.10, clamped
    // to 1.05.
    val targetScale = when {
        s.isCommitted -> 1.35f
        s.isDismissed -> 0.45f
        isCloseTab -> 1.18f
        isActivated -> 1.15f
        else -> (0.68f + gp * 0.42f).coerceIn(0.68f, 1.05f)
    }
    // A damping ratio of 0.5 makes the scale overshoot and bounce when the target jumps between
    // states.
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "gesture_scale",
    )

    // Opacity is full once gp reaches about 0.36 (0.36 × 2.8 ≈ 1); gp 0.2 gives 0.56.
    val targetAlpha = when {
        s.isCommitted || s.isDismissed -> 0f
        else -> (gp * 2.8f).coerceIn(0f, 1f)
    }
    // The slower fade for commit and dismiss keeps the ending scale change visible, while the
    // short one keeps opacity close to the finger.
    val fadeSpec = if (s.isCommitted || s.isDismissed)
        tween<Float>(durationMillis = 200)
    else
        tween<Float>(durationMillis = 90)
    val animatedAlpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = fadeSpec,
        label = "gesture_alpha",
    )

    // The close-tab colour takes precedence over the activated colour.
    val bubbleColors = when {
        isCloseTab -> Color(0xFFEA4335)
        isActivated -> Color(0xFF1A73E8)
        else -> Color(0xFF25272D).copy(alpha = 0.94f)
    }
    val bubbleBg by animateColorAsState(
        targetValue = bubbleColors,
        animationSpec = tween(durationMillis = 160),
        label = "gesture_bg",
    )

    val bubbleH = 52.dp
    // Half the 52 dp height in pixels, used below to tuck the bubble partly behind the edge.
    val bubbleR = with(density) { (bubbleH / 2).toPx() }

    // The pill widens to 136 dp to fit the icon and label when closing a tab; otherwise it stays a
    // 52 dp circle.
    val bubbleW by animateDpAsState(
        targetValue = if (isCloseTab) 136.dp else bubbleH,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 400f),
        label = "bubble_width",
    )

    val maxTravelPx = with(density) { 62.dp.toPx() }
    // For close tab the bubble sits at 70 dp and only moves with drag past the 150 dp threshold,
    // at 22 % of that overdrag; 50 dp past adds 11 dp. For back and forward, smoothed progress 0.5
    // gives 31 dp, and the 71.3 dp cap applies only above 1.15.
    val bubCenterPx = if (isCloseTab) {
        val dismissThreshold = with(density) { 150.dp.toPx() }
        val overdrag = (s.currentX - dismissThreshold).coerceAtLeast(0f)
        with(density) { 70.dp.toPx() } + overdrag * 0.22f
    } else {
        (animatedGp * maxTravelPx).coerceAtMost(maxTravelPx * 1.15f)
    }
    // Subtracting three quarters of the radius (19.5 dp) pulls the bubble toward its edge, so at
    // low progress it is partly off-screen; a 31 dp centre gives 11.5 dp inward. The sign flips
    // for the end-aligned case, where positive x would move it off-screen.
    val alignOffsetPx = if (isBack) bubCenterPx - bubbleR * 0.75f else -(bubCenterPx - bubbleR * 0.75f)

    // Alpha on a graphics layer fades the bubble, its shadow and border together.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { alpha = animatedAlpha },
        contentAlignment = Alignment.TopStart,
    ) {
        // Scale is applied as a drawing transform after sizing, so it does not change the layout
        // size used by align and offset.
        Surface(
            modifier = Modifier
                .align(if (isBack) Alignment.CenterStart else Alignment.CenterEnd)
                .offset(x = with(density) { alignOffsetPx.toDp() }, y = 0.dp)
                .height(bubbleH)
                .width(bubbleW)
                .scale(animatedScale),
            shape = RoundedCornerShape(26.dp),
            color = bubbleBg,
            shadowElevation = if (isActivated || isCloseTab) 14.dp else 6.dp,
            border = BorderStroke(
                1.5.dp,
                when {
                    isCloseTab -> Color.White.copy(alpha = 0.55f)
                    isActivated -> Color.White.copy(alpha = 0.45f)
                    else -> Color.White.copy(alpha = 0.18f)
                },
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Path points are fractions of the 24 dp canvas, so the shapes follow its size.
                Canvas(modifier = Modifier.size(24.dp)) {
                    val w = size.width
                    val h = size.height
                    val path = Path()
                    // Back and forward are mirrored chevrons; close tab uses a second moveTo so
                    // the two diagonals form a cross without a connecting line.
                    when (action) {
                        GestureNavAction.BACK -> {
                            path.moveTo(w * 0.62f, h * 0.22f)
                            path.lineTo(w * 0.32f, h * 0.50f)
                            path.lineTo(w * 0.62f, h * 0.78f)
                        }
                        GestureNavAction.FORWARD -> {
                            path.moveTo(w * 0.38f, h * 0.22f)
                            path.lineTo(w * 0.68f, h * 0.50f)
                            path.lineTo(w * 0.38f, h * 0.78f)
                        }
                        GestureNavAction.CLOSE_TAB -> {
                            path.moveTo(w * 0.25f, h * 0.25f)
                            path.lineTo(w * 0.75f, h * 0.75f)
                            path.moveTo(w * 0.75f, h * 0.25f)
                            path.lineTo(w * 0.25f, h * 0.75f)
                        }
                    }
                    // Round caps and joins soften the chevron tip and line ends.
                    drawPath(
                        path = path,
                        color = Color.White,
                        style = Stroke(width = 3.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                // The label only appears in close-tab mode, matching the widened bubble.
                if (isCloseTab) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "关闭标签页",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
