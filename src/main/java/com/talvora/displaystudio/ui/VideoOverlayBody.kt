/*
 * Draws the landscape overlay for the STREAM tab: either the browser overlay or the two player
 * bars, plus a small button that shows the overlay again once it is hidden. The constructor
 * captures fixed flags and callbacks together with state holders. invoke is the one entry point
 * and must be called with the scope of an enclosing Box. Every user action goes to the
 * DisplayViewModel or to onToggleFullscreen. Overlay visibility and address editing are written
 * through the two MutableState fields, whose owner decides what those writes do.
 */
package com.talvora.displaystudio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.BrowserState
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.ui.components.CefBrowserOverlay
import com.talvora.displaystudio.ui.components.FullscreenPlayerTopBar
import com.talvora.displaystudio.ui.components.VideoPlayerControlBar
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Holds State holders rather than plain values, so each .value read inside invoke makes the
 * composable recompose when that state changes.
 */
class VideoOverlayBody(
    private val isLandscape: Boolean,
    private val isCef: Boolean,
    private val lang: AppLanguage,
    private val onToggleFullscreen: () -> Unit,
    private val isMediaSource: Boolean,
    private val currentTab: State<AppTab>,
    private val browserState: State<BrowserState>,
    private val isOverlayVisible: MutableState<Boolean>,
    private val metrics: State<StreamMetrics>,
    private val inputMode: State<InputInteractionMode>,
    private val viewModel: DisplayViewModel,
    private val isEditingAddress: MutableState<Boolean>,
    private val isPlaying: State<Boolean>
) {
    /**
     * Which holders are read depends on the mode, so only changes to those recompose it. The CEF
     * branch reads browserState, isOverlayVisible, metrics and inputMode, and the player branch
     * reads metrics, isOverlayVisible, inputMode and isPlaying. isLandscape, isCef, lang and
     * isMediaSource are plain values fixed for this instance, so changing them needs a new
     * VideoOverlayBody. isEditingAddress is only written here, never read. Scale and input toggles
     * go to the same view model calls in both modes. Because the early return runs inside
     * with(boxScope), switching tab or leaving landscape removes every piece together.
     */
    @Composable
    fun invoke(boxScope: BoxScope) {
        // The align modifiers below only exist inside BoxScope, which is why the passed scope is
        // entered before anything is placed.
        with(boxScope) {
            // Draws nothing unless the device is in landscape and the STREAM tab is selected, so
            // portrait and other tabs get no overlay from here.
            if (!isLandscape || currentTab.value != AppTab.STREAM) return

            // ── Browser overlay (CEF) ─────────────────────────────────────────────────
            if (isCef) {
                // In CEF mode this overlay replaces both player bars. Its address editing is
                // reported through isEditingAddress, which is shared with the caller.
                CefBrowserOverlay(
                    browserState   = browserState.value,
                    isVisible      = isOverlayVisible.value,
                    scaleMode      = metrics.value.scaleMode,
                    inputMode      = inputMode.value,
                    lang           = lang,
                    onSwitchTab    = { idx -> viewModel.switchBrowserTab(idx) },
                    onCloseTab     = { idx -> viewModel.closeBrowserTab(idx) },
                    onNewTab       = { viewModel.createNewBrowserTab() },
                    onBack         = { viewModel.sendNavBack() },
                    onForward      = { viewModel.sendNavForward() },
                    onReload       = { viewModel.sendNavReload() },
                    onNavigate     = { url -> viewModel.loadBrowserUrl(url) },
                    onEditingChange = { flag -> isEditingAddress.value = flag },
                    onToggleScale  = { viewModel.toggleScaleMode() },
                    onToggleInput  = { viewModel.toggleInputMode() },
                    onFullscreen   = onToggleFullscreen
                )
            } else {
                // Pinned to the top edge, while the control bar below is pinned to the bottom.
                FullscreenPlayerTopBar(
                    metrics       = metrics.value,
                    isVisible     = isOverlayVisible.value,
                    inputMode     = inputMode.value,
                    lang          = lang,
                    onToggleScale = { viewModel.toggleScaleMode() },
                    onToggleInput = { viewModel.toggleInputMode() },
                    modifier      = Modifier.align(Alignment.TopCenter)
                )
                // isFullscreen and animated can be fixed to true because the early return has
                // already ruled out portrait. Rewind and forward each seek 5 in their direction.
                VideoPlayerControlBar(
                    isPlaying     = isPlaying.value,
                    isFullscreen  = true,
                    onTogglePlayPause = { viewModel.togglePlayPause() },
                    onSeekBackward = { viewModel.seekBackward(5) },
                    onSeekForward = { viewModel.seekForward(5) },
                    onToggleFullscreen = onToggleFullscreen,
                    scaleMode     = metrics.value.scaleMode,
                    inputMode     = inputMode.value,
                    lang          = lang,
                    onToggleScaleMode = { viewModel.toggleScaleMode() },
                    onToggleInputMode = { viewModel.toggleInputMode() },
                    isMediaSource = isMediaSource,
                    modifier      = Modifier.align(Alignment.BottomCenter),
                    animated      = true,
                    visible       = isOverlayVisible.value
                )
            }

            // ── Petit bouton pour réafficher l'overlay si masqué ─────────────────────
            if (!isOverlayVisible.value) {
                // The first padding is the gap from the corner and sits outside the clickable
                // area. The last padding is inside the circle, so it enlarges the tap target
                // around the dots.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 12.dp, end = 16.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.4f))
                        .clickable { isOverlayVisible.value = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    // The dots are the button's only content. The tap sets isOverlayVisible to
                    // true, and the button disappears only when that holder reads true on a later
                    // composition. With the holder VideoOverlayContent passes, that happens once
                    // the caller feeds the new value back in. The button is only composed while
                    // the overlay is hidden, so it never sits over visible bars.
                    Text(
                        text = "•••",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
