/*
 * Draws the stream metrics as a small panel whose position is held in two float states and
 * mirrored in OverlayPositionStore. The offset is loaded from the store when the composable enters
 * or the orientation changes. It is then moved only by clamped drag deltas and written back when a
 * drag ends or is cancelled, and the panel's measured size feeds the clamp. Values print as whole
 * numbers except bitrate. The arrow only reports taps, leaving controlShiftExpanded to the caller.
 */
package com.talvora.displaystudio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.util.OverlayPositionStore
import kotlin.math.roundToInt

/**
 * Landscape metrics HUD in the transparent top bar: frame rate and latency, and with
 * controlShiftExpanded also resolution, codec, bitrate, average latency and CPU / GPU load. The
 * arrow asks the owner to expand or collapse it. Dragging moves it along the bar; the offset is
 * saved through OverlayPositionStore when the drag ends, per orientation.
 */
@Composable
fun OverlayMetricsHUD(
    metrics: StreamMetrics,
    controlShiftExpanded: Boolean,
    onShiftExpandClick: () -> Unit,
    onShiftCollapseClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Used as the horizontal travel limit; screenWidthDp is the current configuration's width, so
    // it changes with rotation.
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    // The top app bar is 64 dp high and clips what leaves it, so vertical travel stays inside it.
    val barHeightPx = with(density) { 64.dp.toPx() }

    // Each orientation has its own saved offset, so a rotation loads the other pair.
    val offsetX = remember(configuration.orientation) { mutableFloatStateOf(OverlayPositionStore.getHudOffset(context).first) }
    // A stored offset is applied as loaded and is only clamped once a drag moves it.
    val offsetY = remember(configuration.orientation) { mutableFloatStateOf(OverlayPositionStore.getHudOffset(context).second) }
    // Zero until the first layout, then kept current by onSizeChanged. The expanded panel is
    // larger, so it gets a smaller drag range.
    var hudSize by remember { mutableStateOf(IntSize.Zero) }

    // The offset comes first, so drawing and the drag area move together. onSizeChanged sits
    // before all padding, so hudSize includes the 8 dp end gap.
    Column(
        modifier = modifier
            .offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
            .onSizeChanged { hudSize = it }
            .pointerInput(screenWidthPx, configuration.orientation) {
                // Example: screenWidthPx 2400 and a panel 600 wide give maxLeft 1800, so x stays
                // in -1800..0. barHeightPx 168 and a panel 100 high give slackY 34, so y stays in
                // -34..34. A panel taller than the bar gets slack 0, which pins y to 0. Ending and
                // cancelling both save, so the position shown is the one stored.
                detectDragGestures(
                    onDragEnd = { OverlayPositionStore.saveHudOffset(context, offsetX.floatValue, offsetY.floatValue) },
                    onDragCancel = { OverlayPositionStore.saveHudOffset(context, offsetX.floatValue, offsetY.floatValue) },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        // The HUD sits at the bar's end, so it moves left (negative x) at most across
                        // the screen width less its own, and up or down within the bar.
                        val maxLeft = (screenWidthPx - hudSize.width).coerceAtLeast(0f)
                        val slackY = ((barHeightPx - hudSize.height) / 2f).coerceAtLeast(0f)
                        offsetX.floatValue = (offsetX.floatValue + dragAmount.x).coerceIn(-maxLeft, 0f)
                        offsetY.floatValue = (offsetY.floatValue + dragAmount.y).coerceIn(-slackY, slackY)
                    }
                )
            }
            .padding(end = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        // The dot takes one color while STREAMING and another for every other connection state.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (metrics.connectionState == StreamConnectionState.STREAMING) Color(0xFF00C853) else Color(0xFFFFAB00))
            )
            // %.0f rounds to a whole number, for example 59.6 gives 60, and String.format uses the
            // default locale for its digits.
            HudText("${String.format("%.0f", metrics.fps)} FPS")
            HudText("${stringResource(R.string.delay)} ${String.format("%.0f", metrics.latencyMs)} ms")
            // The arrow calls the collapse or expand callback according to the current flag and
            // changes nothing itself. It has no content description.
            Icon(
                imageVector = if (controlShiftExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .clickable { if (controlShiftExpanded) onShiftCollapseClick() else onShiftExpandClick() }
            )
        }
        if (controlShiftExpanded) {
            // The bitrate prints with one decimal, for example 12.34 gives 12.3.
            HudText(
                "${metrics.resolutionWidth}×${metrics.resolutionHeight} · ${metrics.codecFormat.displayName} · " +
                    "${stringResource(R.string.bitrate)} ${String.format("%.1f", metrics.bitrateMbps)} Mbps"
            )
            HudText(
                "${stringResource(R.string.avg_delay)} ${String.format("%.0f", metrics.avgLatencyMs)} ms · " +
                    "${stringResource(R.string.cpu)} ${String.format("%.0f", metrics.cpuLoadPercent)}% · " +
                    "${stringResource(R.string.gpu)} ${String.format("%.0f", metrics.gpuLoadPercent)}%"
            )
        }
    }
}

/**
 * One shared style for every line: white, 10 sp, semibold monospace, so digits keep a fixed width
 * as they change.
 */
@Composable
private fun HudText(text: String) {
    Text(text = text, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
}
