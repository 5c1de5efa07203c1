/*
 * Draws a translucent strip across the top of the landscape player that sums up the live stream
 * from one StreamMetrics snapshot and offers two toggle chips. The caller owns all state: it
 * passes in the metrics, the visibility and the current input mode. Taps are only forwarded
 * through onToggleScale and onToggleInput. The status dot and status word come from the helpers in
 * StreamFrameInfoCard.kt, so this bar and the details card show the same colour and wording for
 * each connection state.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.util.AppStrings

/**
 * Top bar of the landscape player: connection state, codec, resolution and frame rate, then the
 * scale-mode and input-mode toggles. Fades and slides in from the top with isVisible.
 */
@Composable
fun FullscreenPlayerTopBar(
    metrics: StreamMetrics,
    isVisible: Boolean,
    inputMode: InputInteractionMode = InputInteractionMode.TOUCH,
    lang: AppLanguage = AppLanguage.SYSTEM,
    onToggleScale: () -> Unit = {},
    onToggleInput: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The slide lambdas receive the content's full height. Returning -it starts the bar one full
    // height above its resting place, so it drops in from the top edge, and the exit reverses the
    // same path.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { -it },
        exit = fadeOut() + slideOutVertically { -it }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                .padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ConnectionStateDot(metrics.connectionState)
            Text(
                text = connectionStateText(metrics.connectionState, lang),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // %.0f rounds the frame rate to a whole number, so 59.6 shows as "60". String.format
            // without a Locale formats with the device's default locale.
            Text(
                text = "${metrics.codecFormat.displayName} · ${metrics.resolutionWidth}×${metrics.resolutionHeight} · " +
                    "${String.format("%.0f", metrics.fps)} FPS",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
            OverlayChip(text = metrics.scaleMode.getShortName(lang), onClick = onToggleScale)
            // The input chip is highlighted only in MOUSE mode; TOUCH and every other mode show it
            // plain.
            OverlayChip(
                text = inputMode.getDisplayName(AppStrings.isChinese(lang)),
                onClick = onToggleInput,
                highlighted = inputMode == InputInteractionMode.MOUSE
            )
        }
    }
}
