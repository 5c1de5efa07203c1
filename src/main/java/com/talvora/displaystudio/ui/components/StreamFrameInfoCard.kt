/*
 * Turns one StreamMetrics snapshot into a card of readable figures plus a small latency chart, and
 * recomposes whenever the caller passes a new snapshot. StreamFrameInfoCard lays out a status row,
 * a codec title and MetricRow grids of label and value pairs, and draws the sparkline only when
 * there is enough history. connectionStateText, ConnectionStateDot and connectionStateColor are
 * internal so the fullscreen top bar reuses the same mapping from state to words and colour.
 * Labels come from AppStrings for the chosen language, except the packet-loss label, which is
 * picked inline between two literals.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.ChannelType
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.util.AppStrings

/**
 * Stream details card: connection state, channel and host, codec, then the live metrics (resolution,
 * frame rate, bitrate, decoded frames, latency with its average and recent history, packet loss,
 * CPU and GPU load).
 */
@Composable
fun StreamFrameInfoCard(
    metrics: StreamMetrics,
    modifier: Modifier = Modifier,
    lang: AppLanguage = AppLanguage.SYSTEM
) {
    // Computed once because two places choose text by language directly instead of through
    // AppStrings: the channel label and the loss label.
    val isZh = AppStrings.isChinese(lang)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConnectionStateDot(metrics.connectionState)
            Text(
                text = connectionStateText(metrics.connectionState, lang),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // Blank entries are dropped before joining, so a channel with no host name renders as
            // "label · address" rather than with an empty slot between separators.
            Text(
                // Channel, host name and address; nothing while no channel is open.
                text = if (metrics.channelType == ChannelType.NONE) "" else listOf(
                    if (isZh) metrics.channelType.labelZh else metrics.channelType.labelEn,
                    metrics.connectedHostName,
                    metrics.connectedHostAddress
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
        Text(
            text = "${AppStrings.frameInfoTitle(lang)} · ${metrics.codecFormat.displayName}",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Frame rate keeps one decimal here, so 59.64 shows "59.6", while the top bar rounds the
        // same value to whole frames.
        MetricRow(
            AppStrings.resolution(lang) to "${metrics.resolutionWidth}×${metrics.resolutionHeight}",
            AppStrings.fps(lang) to String.format("%.1f", metrics.fps)
        )
        // Bitrate keeps two decimals, so 12.345 Mbps shows as "12.35 Mbps" (or "12.34", since the
        // double may sit just below the half).
        MetricRow(
            AppStrings.bitrate(lang) to String.format("%.2f Mbps", metrics.bitrateMbps),
            AppStrings.totalFrames(lang) to "${metrics.totalFramesDecoded} ${AppStrings.totalFramesUnit(lang)}"
        )
        MetricRow(
            AppStrings.physicalLatency(lang) to String.format("%.1f ms", metrics.latencyMs),
            AppStrings.avgLatency(lang) to String.format("%.1f ms", metrics.avgLatencyMs)
        )
        // At least two samples are needed: one point draws no line, and stepX divides by size - 1,
        // which would be zero.
        if (metrics.latencyHistory.size >= 2) {
            val lineColor = MaterialTheme.colorScheme.primary
            Canvas(modifier = Modifier.fillMaxWidth().height(32.dp)) {
                // Scaled to the largest recent latency, oldest sample on the left.
                val maxValue = metrics.latencyHistory.max().coerceAtLeast(1f)
                // Samples are spread evenly across the full width. For example, a 300 px canvas
                // with 4 samples puts the points 100 px apart, at x = 0, 100, 200 and 300.
                val stepX = size.width / (metrics.latencyHistory.size - 1)
                val path = Path()
                metrics.latencyHistory.forEachIndexed { i, value ->
                    val point = Offset(i * stepX, size.height * (1f - value / maxValue))
                    // The first sample only positions the pen; each later sample adds a straight
                    // segment from the previous point.
                    if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                }
                drawPath(path, lineColor, style = Stroke(width = 1.5.dp.toPx()))
            }
        }
        // %% emits a literal percent sign, so 2.34 becomes "2.3%". CPU load is rounded to whole
        // percent, so 37.6 becomes "38%".
        MetricRow(
            (if (isZh) "丢包" else "Loss") to String.format("%.1f%%", metrics.packetLossPercent),
            AppStrings.cpuLoad(lang) to String.format("%.0f%%", metrics.cpuLoadPercent)
        )
        // With a single pair, its weight claims the whole row, so the GPU figure spans the full
        // card width.
        MetricRow(AppStrings.gpuLoad(lang) to String.format("%.0f%%", metrics.gpuLoadPercent))
    }
}

/** One row of label and value pairs, each pair taking an equal share of the width. */
@Composable
private fun MetricRow(vararg items: Pair<String, String>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Every pair gets weight 1, so with n pairs each column takes 1/n of the width left after
        // the 12 dp gaps.
        items.forEach { (label, value) ->
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Text(
                    text = value,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/** Status word for the connection state, in the app language. */
internal fun connectionStateText(state: StreamConnectionState, lang: AppLanguage): String = when (state) {
    // The when has no else branch, so a new StreamConnectionState value will not compile until it
    // is handled here and in connectionStateColor. DISCONNECTED is shown with the standby wording.
    StreamConnectionState.STREAMING -> AppStrings.statusStreaming(lang)
    StreamConnectionState.CONNECTING -> AppStrings.statusConnecting(lang)
    StreamConnectionState.PAUSED -> AppStrings.statusPaused(lang)
    StreamConnectionState.DISCONNECTED -> AppStrings.statusStandby(lang)
}

/** 8 dp dot in the connection state's colour. */
@Composable
internal fun ConnectionStateDot(state: StreamConnectionState) {
    Box(
        modifier = Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(connectionStateColor(state))
    )
}

/** Green while streaming, amber while connecting or paused, grey when disconnected. */
internal fun connectionStateColor(state: StreamConnectionState): Color = when (state) {
    // The colours are ARGB literals with a leading 0xFF, so all three are fully opaque.
    StreamConnectionState.STREAMING -> Color(0xFF00C853)
    StreamConnectionState.CONNECTING, StreamConnectionState.PAUSED -> Color(0xFFFFAB00)
    StreamConnectionState.DISCONNECTED -> Color(0xFF9E9E9E)
}
