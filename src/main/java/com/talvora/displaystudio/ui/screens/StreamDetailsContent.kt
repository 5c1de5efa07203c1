/*
 * Renders the portrait panel below the video from three view-model flows. Metrics decide between
 * the frame info card and the waiting state, settings supply the language, and the discovered
 * hosts feed a tappable list that connects through the view model. Each flow is collected as
 * Compose state, so a change to metrics, language or hosts recomposes the panel.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.ui.components.StreamFrameInfoCard
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Portrait stream details under the video: the frame info card while a stream is up, otherwise the
 * connection hint and, while disconnected, the discovered LAN hosts to tap and connect to (the
 * list StreamScreen shows, each host on one line).
 */
@Composable
fun StreamDetailsContent(
    viewModel: DisplayViewModel,
    modifier: Modifier = Modifier
) {
    // Collected as state, so the panel recomposes on every metrics update, such as the decoded
    // frame count first rising above zero.
    val metrics by viewModel.metrics.collectAsState()
    val settings by viewModel.appSettings.collectAsState()
    val discoveredHosts by viewModel.discoveredHosts.collectAsState()
    val lang = settings.language

    // Same rule as StreamScreen: DISCONNECTED, or no frame yet outside STREAMING, shows the hint.
    val showPlaceholder = (metrics.totalFramesDecoded <= 0L && metrics.connectionState != StreamConnectionState.STREAMING) || metrics.connectionState == StreamConnectionState.DISCONNECTED

    // The caller's modifier is extended, not replaced, and the column scrolls itself so a long
    // host list stays reachable.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Example: CONNECTING with 0 frames shows the hint. STREAMING with 0 frames already shows
        // the card, and so does CONNECTING once a frame has been decoded.
        if (!showPlaceholder) {
            StreamFrameInfoCard(metrics = metrics, modifier = Modifier.fillMaxWidth(), lang = lang)
        } else {
            // DISCONNECTED gets the waiting text. Any other state that reaches this branch has no
            // frame yet and gets the establishing-link text.
            Text(
                text = if (metrics.connectionState == StreamConnectionState.DISCONNECTED) AppStrings.waitingData(lang) else AppStrings.establishingLink(lang),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            // The host list is passed the connection state and the view model's connect method as
            // its tap handler. The trailing lambda draws each item's label as the name plus
            // host:port, with weight 1 so it takes the leftover space.
            DiscoveredHostList(discoveredHosts, metrics.connectionState, lang, viewModel::connectToDiscoveredHost) { host ->
                Text(
                    text = AppStrings.discoveredHostItem(lang, host.name, "${host.hostAddress}:${host.port}"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
