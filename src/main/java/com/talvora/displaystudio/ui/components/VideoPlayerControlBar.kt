/*
 * Draws a row of video controls (seek back, play/pause, seek forward, scale-mode badge, input-mode
 * toggle, fullscreen toggle) in one of two containers. VideoPlayerControlBar chooses either an
 * animated overlay with a dark gradient or an inline rounded card, and hands both to
 * ControlButtonsRow with isOverlay set to match. The caller owns all state: the bar only reads
 * flags such as isPlaying, scaleMode and inputMode and reports taps through callbacks, so an icon
 * changes only when the caller passes a new value. isMediaSource disables only the two seek
 * buttons.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.VideoScaleMode
import com.talvora.displaystudio.util.AppStrings

/**
 * The visible flag is read only when animated is true; the inline variant is always composed. The
 * modifier goes on AnimatedVisibility in overlay mode and on the outer Box in inline mode.
 */
@Composable
fun VideoPlayerControlBar(
    isPlaying: Boolean,
    isFullscreen: Boolean,
    onTogglePlayPause: () -> Unit,
    onSeekBackward: () -> Unit,
    onSeekForward: () -> Unit,
    onToggleFullscreen: () -> Unit,
    scaleMode: VideoScaleMode = VideoScaleMode.FIT_HEIGHT,
    inputMode: InputInteractionMode = InputInteractionMode.TOUCH,
    lang: AppLanguage = AppLanguage.SYSTEM,
    onToggleScaleMode: () -> Unit = {},
    onToggleInputMode: () -> Unit = {},
    isMediaSource: Boolean = true,
    modifier: Modifier = Modifier,
    animated: Boolean = false,
    visible: Boolean = true
) {
    // slideInVertically { it } and slideOutVertically { it } offset the bar by its own full
    // height, so it slides up from below while fading in and slides back down while fading out.
    if (animated) {
        // ── Auto-hide controls variant ──────────────
        AnimatedVisibility(
            visible = visible,
            modifier = modifier,
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it }
        ) {
            // The gradient runs from transparent at the top to 85% black at the bottom, which
            // gives the white overlay icons a dark backing over bright video frames.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.55f),
                                Color.Black.copy(alpha = 0.85f)
                            )
                        )
                    )
                    .padding(horizontal = 32.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // isOverlay = true switches every tint in the row to white and the badge
                // backgrounds to translucent white.
                ControlButtonsRow(
                    isPlaying = isPlaying,
                    isFullscreen = isFullscreen,
                    scaleMode = scaleMode,
                    inputMode = inputMode,
                    lang = lang,
                    onTogglePlayPause = onTogglePlayPause,
                    onSeekBackward = onSeekBackward,
                    onSeekForward = onSeekForward,
                    onToggleFullscreen = onToggleFullscreen,
                    onToggleScaleMode = onToggleScaleMode,
                    onToggleInputMode = onToggleInputMode,
                    isOverlay = true,
                    enabled = isMediaSource
                )
            }
        }
    } else {
        // ── Standard inline variant ─────────────
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // The first padding comes before clip and background, so it acts as a margin outside
            // the rounded card. The second padding is inner spacing around the buttons.
            ControlButtonsRow(
                isPlaying = isPlaying,
                isFullscreen = isFullscreen,
                scaleMode = scaleMode,
                inputMode = inputMode,
                lang = lang,
                onTogglePlayPause = onTogglePlayPause,
                onSeekBackward = onSeekBackward,
                onSeekForward = onSeekForward,
                onToggleFullscreen = onToggleFullscreen,
                onToggleScaleMode = onToggleScaleMode,
                onToggleInputMode = onToggleInputMode,
                isOverlay = false,
                enabled = isMediaSource
            )
        }
    }
}

/**
 * Lays out six controls with SpaceEvenly. The enabled flag gates and dims only the rewind and
 * forward buttons. Play/pause, both badges and fullscreen react to taps whatever its value.
 */
@Composable
private fun ControlButtonsRow(
    isPlaying: Boolean,
    isFullscreen: Boolean,
    scaleMode: VideoScaleMode,
    inputMode: InputInteractionMode,
    lang: AppLanguage,
    onTogglePlayPause: () -> Unit,
    onSeekBackward: () -> Unit,
    onSeekForward: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onToggleScaleMode: () -> Unit,
    onToggleInputMode: () -> Unit,
    isOverlay: Boolean,
    enabled: Boolean = true
) {
    // This row-level tint is used by the seek icons, the scale badge text, the touch-mode text and
    // the fullscreen icon. The play/pause button defines its own.
    val iconTint = if (isOverlay) Color.White else MaterialTheme.colorScheme.onSurface
    // With seeking disabled, the seek arrows are drawn at 30% alpha, so they look inactive even
    // though they are custom Canvas drawings rather than tinted icons.
    val seekIconTint = if (enabled) iconTint else iconTint.copy(alpha = 0.3f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Rewind / Backward
        IconButton(
            onClick = { if (enabled) onSeekBackward() },
            modifier = Modifier.size(44.dp),
            enabled = enabled
        ) {
            // Icons are drawn by hand as fractions of the canvas size, so they scale with the 24dp
            // box.
            Canvas(modifier = Modifier.size(24.dp)) {
                val w = size.width
                val h = size.height
                // Two left-pointing triangles touch at x = 0.52w. On a 100-unit canvas, tri1 spans
                // x 8–52 and tri2 spans x 52–92, forming a rewind double arrow.
                val tri1 = Path().apply {
                    moveTo(w * 0.52f, h * 0.18f)
                    lineTo(w * 0.08f, h * 0.50f)
                    lineTo(w * 0.52f, h * 0.82f)
                    close()
                }
                val tri2 = Path().apply {
                    moveTo(w * 0.92f, h * 0.18f)
                    lineTo(w * 0.52f, h * 0.50f)
                    lineTo(w * 0.92f, h * 0.82f)
                    close()
                }
                // Both triangles are filled with the same tint, so the dimmed state applies to the
                // whole glyph.
                drawPath(tri1, seekIconTint, style = Fill)
                drawPath(tri2, seekIconTint, style = Fill)
            }
        }

        // 2. Play / Pause
        val playInteraction = remember { MutableInteractionSource() }
        // This is a clickable circle rather than an IconButton. The ripple radius of 23dp is half
        // of the 46dp size, so the ripple fills the circle exactly.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(
                    if (isOverlay) Color.White.copy(alpha = 0.20f)
                    else MaterialTheme.colorScheme.primaryContainer
                )
                .clickable(
                    interactionSource = playInteraction,
                    indication = ripple(bounded = true, radius = 23.dp),
                    onClick = onTogglePlayPause
                ),
            contentAlignment = Alignment.Center
        ) {
            // This shadows the row tint. Inline mode uses onPrimaryContainer to contrast with the
            // primaryContainer fill behind it.
            val iconTint = if (isOverlay) Color.White else MaterialTheme.colorScheme.onPrimaryContainer
            Canvas(modifier = Modifier.size(22.dp)) {
                val w = size.width
                val h = size.height

                // The icon shows the action a tap performs: pause bars while playing, a play
                // triangle while stopped.
                if (isPlaying) {
                    // Dessiner une icône "Pause"
                    val barWidth = w * 0.24f
                    // The bars are 80% of the height, so centring them leaves (h − 0.8h) / 2 =
                    // 0.1h above. For h = 22 that is 2.2.
                    val barTop = (h - h * 0.80f) / 2f
                    val barHeight = h * 0.80f
                    val radius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                    // The left bar spans x 0.18w–0.42w and the right bar x 0.58w–0.82w, leaving a
                    // 0.16w gap between them and an equal 0.18w margin on each side.
                    drawRoundRect(
                        color = iconTint,
                        topLeft = Offset(w * 0.18f, barTop),
                        size = Size(barWidth, barHeight),
                        cornerRadius = radius
                    )
                    drawRoundRect(
                        color = iconTint,
                        topLeft = Offset(w * 0.58f, barTop),
                        size = Size(barWidth, barHeight),
                        cornerRadius = radius
                    )
                } else {
                    // Dessiner une icône "Play"
                    val path = Path().apply {
                        // The triangle spans x 0.22w–0.88w with its tip at mid-height. It sits
                        // slightly right of centre, which balances its visual weight inside the
                        // circle.
                        moveTo(w * 0.22f, h * 0.12f)
                        lineTo(w * 0.88f, h * 0.50f)
                        lineTo(w * 0.22f, h * 0.88f)
                        close()
                    }
                    drawPath(path, iconTint, style = Fill)
                }
            }
        }

        // 3. Forward
        IconButton(
            onClick = { if (enabled) onSeekForward() },
            modifier = Modifier.size(44.dp),
            enabled = enabled
        ) {
            // This mirrors the rewind glyph with right-pointing triangles and uses the same dimmed
            // tint when seeking is disabled.
            Canvas(modifier = Modifier.size(24.dp)) {
                val w = size.width
                val h = size.height
                // On a 100-unit canvas, tri1 spans x 8–48 and tri2 spans x 48–92, meeting at
                // 0.48w.
                val tri1 = Path().apply {
                    moveTo(w * 0.08f, h * 0.18f)
                    lineTo(w * 0.48f, h * 0.50f)
                    lineTo(w * 0.08f, h * 0.82f)
                    close()
                }
                val tri2 = Path().apply {
                    moveTo(w * 0.48f, h * 0.18f)
                    lineTo(w * 0.92f, h * 0.50f)
                    lineTo(w * 0.48f, h * 0.82f)
                    close()
                }
                // Both halves are filled in seekIconTint, matching the rewind button's enabled and
                // disabled look.
                drawPath(tri1, seekIconTint, style = Fill)
                drawPath(tri2, seekIconTint, style = Fill)
            }
        }

        // 4. Scale Mode badge
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (isOverlay) Color.White.copy(alpha = 0.15f)
                    else MaterialTheme.colorScheme.surfaceVariant
                )
                .clickable { onToggleScaleMode() }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // The scale mode gets its own short label for the given language. Each tap only calls
            // onToggleScaleMode; the label changes when the caller passes a new scaleMode.
            Text(
                text = scaleMode.getShortName(lang),
                color = iconTint,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // 5. Input Mode Toggle (Touch/Mouse)
        val modeBgColor = if (inputMode == InputInteractionMode.MOUSE) {
            // Mouse mode gets a light-blue fill, stronger over video (35% alpha) than inline
            // (20%), so the active state stands out against both backgrounds.
            Color(0xFF00B0FF).copy(alpha = if (isOverlay) 0.35f else 0.20f)
        } else {
            // Touch mode falls back to the same neutral background as the scale badge.
            if (isOverlay) Color.White.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant
        }
        // The border is drawn in every mode but is transparent unless the mode is MOUSE, so only
        // mouse mode shows a blue outline.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(modeBgColor)
                .border(
                    width = 1.dp,
                    color = if (inputMode == InputInteractionMode.MOUSE) Color(0xFF00B0FF).copy(alpha = 0.6f) else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable { onToggleInputMode() }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Unlike the scale badge, the label here is chosen by a Boolean from
            // AppStrings.isChinese(lang) rather than by lang itself. Mouse mode uses a lighter
            // blue text to match its fill.
            Text(
                text = inputMode.getDisplayName(AppStrings.isChinese(lang)),
                color = if (inputMode == InputInteractionMode.MOUSE) Color(0xFF80D8FF) else iconTint,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // 6. Fullscreen Toggle (Interactive)
        IconButton(
            onClick = onToggleFullscreen,
            modifier = Modifier.size(44.dp)
        ) {
            // The fullscreen glyph is stroked rather than filled. Its button ignores enabled, so
            // it stays usable when no media source is set.
            Canvas(modifier = Modifier.size(22.dp)) {
                val w = size.width
                val h = size.height
                // Round caps and joins soften the ends and the elbow of each L-shaped corner.
                val stroke = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                // cornerSize is used only by the enter-fullscreen glyph. On a 22-unit canvas it is
                // 6.6 units per arm.
                val cornerSize = w * 0.30f

                // Each moveTo starts a separate subpath, so the four L shapes are drawn in one
                // drawPath call without lines between them.
                if (isFullscreen) {
                    // Exit Fullscreen icon (corners pointing inward)
                    val exitPath = Path().apply {
                        // Top-left inward corner
                        moveTo(w * 0.05f, h * 0.35f)
                        // In the exit glyph, each elbow sits at 0.35 or 0.65 of the width and
                        // height, with its arms reaching out toward the edges at 0.05 and 0.95.
                        // The corners therefore point inward.
                        lineTo(w * 0.35f, h * 0.35f)
                        lineTo(w * 0.35f, h * 0.05f)
                        // Top-right inward corner
                        moveTo(w * 0.95f, h * 0.35f)
                        lineTo(w * 0.65f, h * 0.35f)
                        lineTo(w * 0.65f, h * 0.05f)
                        // Bottom-left inward corner
                        moveTo(w * 0.05f, h * 0.65f)
                        lineTo(w * 0.35f, h * 0.65f)
                        lineTo(w * 0.35f, h * 0.95f)
                        // Bottom-right inward corner
                        moveTo(w * 0.95f, h * 0.65f)
                        lineTo(w * 0.65f, h * 0.65f)
                        lineTo(w * 0.65f, h * 0.95f)
                    }
                    // The stroke is drawn in the row-level iconTint, matching the seek icons in
                    // their enabled state.
                    drawPath(exitPath, iconTint, style = stroke)
                } else {
                    // Enter Fullscreen icon (corners pointing outward)
                    val enterPath = Path().apply {
                        // Top-left outward corner
                        moveTo(0f, cornerSize)
                        // The enter glyph places its elbows exactly on the canvas corners, with
                        // arms running cornerSize along each edge, so the corners point outward.
                        lineTo(0f, 0f)
                        lineTo(cornerSize, 0f)
                        // Top-right outward corner
                        moveTo(w - cornerSize, 0f)
                        lineTo(w, 0f)
                        lineTo(w, cornerSize)
                        // Bottom-left outward corner
                        moveTo(0f, h - cornerSize)
                        lineTo(0f, h)
                        lineTo(cornerSize, h)
                        // Bottom-right outward corner
                        moveTo(w - cornerSize, h)
                        lineTo(w, h)
                        lineTo(w, h - cornerSize)
                    }
                    // Drawn in the same stroke and tint as the exit glyph, so the two states keep
                    // the same weight.
                    drawPath(enterPath, iconTint, style = stroke)
                }
            }
        }
    }
}
