/*
 * Shows the live stream screen, which reads metrics, settings and discovered hosts from
 * DisplayViewModel and recomputes what to show whenever those flows emit. In landscape the video
 * fills a black box and a top bar overlay appears and hides, while in portrait the video sits
 * pinned at 16:9 above a scrolling area. That area holds either the frame info card or, when a
 * placeholder is due, the list of discovered hosts. Surface creation and destruction are passed to
 * the view model in both layouts, and a tap on a host row starts a connection through the view
 * model.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.network.DiscoveredHost
import com.talvora.displaystudio.ui.components.FullscreenPlayerTopBar
import com.talvora.displaystudio.ui.components.StreamFrameInfoCard
import com.talvora.displaystudio.ui.components.VideoPreviewBox
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.viewmodel.DisplayViewModel
import kotlinx.coroutines.delay

@Composable
fun StreamScreen(
    viewModel: DisplayViewModel,
    isLandscape: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes to the view model flow, and every new value recomposes the
    // screen, so showVideo and showPlaceholder below are recomputed on each metrics update.
    val metrics by viewModel.metrics.collectAsState()
    val settings by viewModel.appSettings.collectAsState()
    val discoveredHosts by viewModel.discoveredHosts.collectAsState()

    // Video counts as active only once at least one frame is decoded and the state is STREAMING or
    // PAUSED. For example, STREAMING with 0 frames gives false, and PAUSED with 12 frames gives
    // true.
    val showVideo = (metrics.connectionState == StreamConnectionState.STREAMING || metrics.connectionState == StreamConnectionState.PAUSED) && metrics.totalFramesDecoded > 0L
    // The placeholder wins whenever the state is DISCONNECTED, even if frames were decoded
    // earlier. Otherwise it shows only while no frame is decoded and the state is not STREAMING.
    // STREAMING with 0 frames gives false, so the info card shows before the first frame arrives.
    val showPlaceholder = (metrics.totalFramesDecoded <= 0L && metrics.connectionState != StreamConnectionState.STREAMING) || metrics.connectionState == StreamConnectionState.DISCONNECTED

    // This scroll position is used only by the portrait info column.
    val scrollState = rememberScrollState()
    // The overlay starts visible, and the tap handler and the auto-hide effect below both write to
    // it.
    var isOverlayVisible by remember { mutableStateOf(true) }

    // Auto-hide the fullscreen overlay after a few seconds
    LaunchedEffect(isLandscape, isOverlayVisible) {
        // Because both values are effect keys, each change cancels any pending delay and restarts
        // the check. Showing the overlay again with a tap therefore starts a fresh full timeout,
        // and switching to portrait cancels the timer.
        if (isLandscape && isOverlayVisible) {
            delay(4000)
            // Setting false restarts the effect, but the condition then fails, so nothing runs
            // until a tap makes the overlay visible again.
            isOverlayVisible = false
        }
    }

    if (isLandscape) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // In landscape a tap on the video only toggles the top bar overlay and never changes
            // the scale mode.
            VideoPreviewBox(
                connectionState = metrics.connectionState,
                width = metrics.resolutionWidth,
                height = metrics.resolutionHeight,
                scaleMode = metrics.scaleMode,
                isStreamActive = showVideo,
                onSurfaceClicked = {
                    isOverlayVisible = !isOverlayVisible
                },
                onSurfaceAvailable = { surface ->
                    viewModel.onSurfaceAvailable(surface)
                },
                onSurfaceDestroyed = {
                    viewModel.onSurfaceDestroyed()
                },
                modifier = Modifier.fillMaxSize(),
                showOverlay = true
            ) {
                // Top Header Bar
                FullscreenPlayerTopBar(
                    metrics = metrics,
                    isVisible = isOverlayVisible,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxSize()
        ) {
            // Pinned video preview above the scrollable content
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // In portrait the same tap calls toggleScaleMode instead, because this layout has
                // no overlay to toggle.
                VideoPreviewBox(
                    connectionState = metrics.connectionState,
                    width = metrics.resolutionWidth,
                    height = metrics.resolutionHeight,
                    scaleMode = metrics.scaleMode,
                    isStreamActive = showVideo,
                    onSurfaceClicked = {
                        viewModel.toggleScaleMode()
                    },
                    onSurfaceAvailable = { surface ->
                        viewModel.onSurfaceAvailable(surface)
                    },
                    onSurfaceDestroyed = {
                        viewModel.onSurfaceDestroyed()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f),
                    showOverlay = false
                )
            }

            // Scrollable Info Stats Column (only if connected or discovered hosts exist)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // If the placeholder is due but the state is not DISCONNECTED, the host list below
                // draws nothing, so this column stays empty.
                if (!showPlaceholder) {
                    // Streaming Info Card
                    StreamFrameInfoCard(
                        metrics = metrics,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // A tapped host goes straight to connectToDiscoveredHost. The label lambda
                    // runs inside each row's RowScope and stacks the host name over its address
                    // and port.
                    DiscoveredHostList(discoveredHosts, metrics.connectionState, settings.language, viewModel::connectToDiscoveredHost) { host ->
                        Column {
                            Text(
                                text = host.name,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // This shows the host as address and port joined by a colon, in the
                            // smaller variant color under the name.
                            Text(
                                text = "${host.hostAddress}:${host.port}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }

        }
    }
}

/**
 * The hosts found on the LAN, listed only while DISCONNECTED; a tap on a row connects to that host.
 * [label] shows the host in its row, before the "Connect" text.
 */
@Composable
internal fun DiscoveredHostList(
    hosts: List<DiscoveredHost>,
    connectionState: StreamConnectionState,
    lang: AppLanguage,
    onConnect: (DiscoveredHost) -> Unit,
    label: @Composable RowScope.(DiscoveredHost) -> Unit
) {
    // The whole list, header included, is emitted only when there is at least one host and the
    // state is DISCONNECTED. An empty list or any other state renders nothing.
    if (hosts.isNotEmpty() && connectionState == StreamConnectionState.DISCONNECTED) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header text is Chinese when AppStrings.isChinese reports so for the chosen
            // language, and English otherwise.
            Text(
                text = if (AppStrings.isChinese(lang)) "发现局域网主机 (Bonjour):" else "Discovered LAN Hosts (Bonjour):",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Hosts are drawn in list order with one row each, and nothing here removes duplicate
            // entries.
            hosts.forEach { host ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                            RoundedCornerShape(10.dp)
                        )
                        .clickable {
                            // Clickable comes before padding in the chain, so the padded area also
                            // responds to a tap, and the whole bordered row acts as one tap
                            // target.
                            onConnect(host)
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // SpaceBetween pushes the caller's label to the start of the row and the
                    // Connect text to the far end.
                    label(host)
                    Text(
                        text = if (AppStrings.isChinese(lang)) "连接" else "Connect",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
