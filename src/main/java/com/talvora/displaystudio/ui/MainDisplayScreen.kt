/*
 * Builds the app's main screen as one composable that collects every state flow it needs from the
 * view model and arranges a top bar, a bottom tab bar and a content area. The video preview stays
 * in the composition on every tab, and the PC apps, UIA apps and settings screens are drawn over
 * it as opaque full-size boxes. In landscape on the stream tab both bars give way to a transparent
 * overlay with a metrics HUD, and the overlay hides itself after four seconds. User actions go
 * back to the view model as calls such as selectTab, togglePlayPause, sendTouchEvent and the
 * surface lifecycle callbacks.
 */
package com.talvora.displaystudio.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.ui.components.VideoPlayerControlBar
import com.talvora.displaystudio.ui.components.VideoPreviewBox
import com.talvora.displaystudio.ui.screens.FloatingControlPanel
import com.talvora.displaystudio.ui.screens.PcAppsScreen
import com.talvora.displaystudio.ui.screens.SettingsScreen
import com.talvora.displaystudio.ui.screens.StreamDetailsContent
import com.talvora.displaystudio.ui.screens.UiaAppsScreen
import com.talvora.displaystudio.viewmodel.DisplayViewModel
import kotlinx.coroutines.delay

/**
 * The modifier is applied to the Scaffold only. onToggleFullscreen defaults to a no-op and is
 * handed to both the video overlay and the portrait control bar, so the caller decides what
 * fullscreen means.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainDisplayScreen(
    viewModel: DisplayViewModel,
    modifier: Modifier = Modifier,
    onToggleFullscreen: () -> Unit = {}
) {
    // The State object is kept alongside the delegated value because the tab labels receive the
    // State itself and read it on their own, while the comparisons in this function use the
    // delegated currentTab.
    val currentTabState = viewModel.currentTab.collectAsState()
    val currentTab by currentTabState
    // The update flag comes from AppUpdateManager rather than the view model and stays a State so
    // the settings tab icon can read it for its badge.
    val hasNewVersion = com.talvora.displaystudio.util.AppUpdateManager.hasNewVersion.collectAsState()
    val metrics by viewModel.metrics.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val inputMode by viewModel.inputMode.collectAsState()
    val streamSource by viewModel.streamSource.collectAsState()
    val browserState by viewModel.browserState.collectAsState()
    // Every getString call and child that takes lang uses this value, so changing the language
    // setting recomposes all labels.
    val lang = appSettings.language
    // Matching ignores case, so "Video" or "MEDIA" count as media sources while "cef" does not.
    // The flag goes to both the control bar and the overlay.
    val isMediaSource = streamSource.equals("video", ignoreCase = true)
        || streamSource.equals("media", ignoreCase = true)

    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Both conditions are required. Landscape on the settings tab, for example, keeps the normal
    // bars and padding.
    val isStreamFullscreen = isLandscape && currentTab == AppTab.STREAM

    // Stream counts as active once frames were decoded while streaming or paused
    val isStreaming = (metrics.connectionState == StreamConnectionState.STREAMING ||
        metrics.connectionState == StreamConnectionState.PAUSED) && metrics.totalFramesDecoded > 0

    // Track overlay visibility state for landscape mode
    var overlayVisible by remember { mutableStateOf(true) }
    // Set through the overlay's editingAddress callback; while it is true the auto-hide timer
    // below is not started.
    var editingAddress by remember { mutableStateOf(false) }
    // Shared by the landscape HUD and the portrait FloatingControlPanel, so both read and change
    // the same expanded flag.
    var controlShiftExpanded by remember { mutableStateOf(false) }

    // Auto-hide overlays in landscape after 4 seconds of inactivity
    LaunchedEffect(isStreamFullscreen, overlayVisible, editingAddress) {
        // The effect restarts whenever any of its three keys changes, which cancels a pending
        // delay. Tapping to show the overlay starts a fresh 4000 ms countdown, and setting
        // editingAddress to true cancels the countdown without hiding anything.
        if (isStreamFullscreen && overlayVisible && !editingAddress) {
            delay(4000)
            overlayVisible = false
        }
    }

    // Collapse control panel when leaving the stream tab or entering landscape
    LaunchedEffect(currentTab, isLandscape) {
        // Leaving the stream tab or rotating to landscape always resets the panel, so it never
        // reappears already expanded on return.
        if (currentTab != AppTab.STREAM || isLandscape) {
            controlShiftExpanded = false
        }
    }

    // Bars and content all switch on isStreamFullscreen, so a rotation on the stream tab swaps the
    // whole chrome in a single recomposition.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    if (!isStreamFullscreen) {
                        // The title is drawn only when not fullscreen; in fullscreen the bar shows
                        // just the HUD actions.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "DISPLAY STUDIO",
                                style = MaterialTheme.typography.titleLarge.copy(
                                    fontWeight = FontWeight.ExtraBold,
                                    color = MaterialTheme.colorScheme.primary,
                                    letterSpacing = 1.5.sp
                                )
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // The when covers the four tabs shown here. UIA_APPS uses the same
                            // "PC_APPS" string key as PC_APPS, so both tabs show the same
                            // subtitle.
                            val tabLabel = when (currentTab) {
                                AppTab.STREAM -> getString("STREAM", lang)
                                AppTab.PC_APPS -> getString("PC_APPS", lang)
                                AppTab.UIA_APPS -> getString("PC_APPS", lang)
                                AppTab.SETTINGS -> getString("SETTINGS", lang)
                            }
                            Text(
                                text = tabLabel,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.sp
                                ),
                                color = MaterialTheme.colorScheme.secondary
                            )
                        }
                    }
                },
                modifier = Modifier.then(
                    if (isStreamFullscreen) {
                        // In fullscreen the bar has no background at all, so the video shows
                        // through behind the HUD.
                        Modifier.background(androidx.compose.ui.graphics.Color.Transparent)
                    } else if (currentTab == AppTab.STREAM) {
                        // On the portrait stream tab the bar fades from 85% black through 30%
                        // black to transparent. startY and endY are in pixels, so the fade covers
                        // the first 112 px whatever the screen density.
                        Modifier.background(
                            brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                                colors = listOf(
                                    androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.85f),
                                    androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.30f),
                                    androidx.compose.ui.graphics.Color.Transparent
                                ),
                                startY = 0f,
                                endY = 112f
                            )
                        )
                    } else {
                        Modifier
                    }
                ),
                colors = if (isStreamFullscreen) {
                    // Title colour is set to white only in fullscreen, although no title is drawn
                    // there. The other two cases leave the title colour at its default or use
                    // onSurface.
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = androidx.compose.ui.graphics.Color.Transparent,
                        titleContentColor = androidx.compose.ui.graphics.Color.White,
                        scrolledContainerColor = androidx.compose.ui.graphics.Color.Transparent
                    )
                } else if (currentTab == AppTab.STREAM) {
                    // Only the container colours are overridden here, so the background gradient
                    // modifier above stays visible.
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = androidx.compose.ui.graphics.Color.Transparent,
                        scrolledContainerColor = androidx.compose.ui.graphics.Color.Transparent
                    )
                } else {
                    // On the other tabs the bar uses the theme surface colours and no gradient.
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface
                    )
                },
                actions = {
                    if (isStreamFullscreen) {
                        // The HUD takes the same expand and collapse lambdas as
                        // FloatingControlPanel, so it controls the shared controlShiftExpanded
                        // flag.
                        OverlayMetricsHUD(
                            metrics = metrics,
                            controlShiftExpanded = controlShiftExpanded,
                            onShiftExpandClick = { controlShiftExpanded = true },
                            onShiftCollapseClick = { controlShiftExpanded = false }
                        )
                    }
                }
            )
        },
        bottomBar = {
            if (!isStreamFullscreen) {
                // The bottom bar is dropped in fullscreen. It has items for three of the four
                // tabs, and none selects UIA_APPS, so while that tab is current no item shows as
                // selected.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    tonalElevation = 6.dp
                ) {
                    // Each item changes tabs only through viewModel.selectTab; the new tab then
                    // comes back through the currentTab flow.
                    NavigationBarItem(
                        icon = { StreamTabIcon(lang) },
                        label = { StreamTabLabel(lang, currentTabState) },
                        selected = currentTab == AppTab.STREAM,
                        onClick = { viewModel.selectTab(AppTab.STREAM) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary
                        )
                    )
                    NavigationBarItem(
                        icon = { PcAppsTabIcon(lang) },
                        label = { PcAppsTabLabel(lang, currentTabState) },
                        selected = currentTab == AppTab.PC_APPS,
                        onClick = { viewModel.selectTab(AppTab.PC_APPS) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary
                        )
                    )
                    // The settings icon gets the hasNewVersion State itself, not a Boolean, and
                    // reads it inside its own composable.
                    NavigationBarItem(
                        icon = { SettingsTabIconWithBadge(hasNewVersion, lang) },
                        label = { SettingsTabLabel(lang, currentTabState) },
                        selected = currentTab == AppTab.SETTINGS,
                        onClick = { viewModel.selectTab(AppTab.SETTINGS) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primary
                        )
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isStreamFullscreen) PaddingValues(0.dp) else innerPadding)
        ) {
            // ── Video surface (stays mounted) ──
            Column(modifier = Modifier.fillMaxSize()) {
                // In landscape the preview fills the whole box. In portrait it takes the width
                // minus 32 dp of horizontal padding at 16:9, so a 400 dp wide screen gives 368 dp
                // by 207 dp.
                val videoModifier = if (isLandscape) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .aspectRatio(16f / 9f)
                }

                // Show browser content when source is cef OR when browser tabs exist
                val showBrowser = streamSource == "cef" || browserState.tabs.isNotEmpty()

                // Browser content is shown when the source is exactly "cef" (case-sensitive,
                // unlike isMediaSource) or when any browser tab exists. Surface lifecycle, touch
                // events and overlay content all go through this single preview, which stays
                // composed on every tab.
                VideoPreviewBox(
                    connectionState = metrics.connectionState,
                    width = metrics.resolutionWidth,
                    height = metrics.resolutionHeight,
                    scaleMode = metrics.scaleMode,
                    isStreamActive = isStreaming,
                    onSurfaceClicked = {
                        if (isLandscape) {
                            // A tap on the surface means different things by orientation: in
                            // landscape it shows or hides the overlay, and each toggle also
                            // restarts the auto-hide effect.
                            overlayVisible = !overlayVisible
                        } else {
                            // In portrait the same tap toggles scale mode.
                            viewModel.toggleScaleMode()
                        }
                    },
                    onSurfaceAvailable = { surface ->
                        viewModel.onSurfaceAvailable(surface)
                    },
                    onSurfaceDestroyed = {
                        viewModel.onSurfaceDestroyed()
                    },
                    isJpegMode = metrics.codecFormat == CodecFormat.JPEG,
                    onJpegSurfaceAvailable = { surface ->
                        viewModel.onJpegSurfaceAvailable(surface)
                    },
                    onJpegSurfaceDestroyed = {
                        viewModel.onJpegSurfaceDestroyed()
                    },
                    modifier = videoModifier,
                    showOverlay = isLandscape,
                    inputMode = inputMode,
                    canGoBack = browserState.canGoBack,
                    canGoForward = browserState.canGoForward,
                    browserTabsVisible = showBrowser,
                    activeTabId = browserState.activeId,
                    onTouchInterceptor = { mode, nx, ny, action, dx, dy ->
                        viewModel.sendTouchEvent(mode, nx, ny, action, dx, dy)
                    },
                    overlayContent = {
                        VideoOverlayContent(
                            isLandscape = isLandscape,
                            showBrowser = showBrowser,
                            lang = lang,
                            onToggleFullscreen = onToggleFullscreen,
                            isMediaSource = isMediaSource,
                            currentTab = currentTab,
                            browserState = browserState,
                            overlayVisible = overlayVisible,
                            onOverlayVisibleChange = { overlayVisible = it },
                            metrics = metrics,
                            inputMode = inputMode,
                            viewModel = viewModel,
                            editingAddress = { editingAddress = it },
                            isPlaying = isPlaying
                        )
                    }
                )

                // In portrait, the stream tab stacks the control bar and then the metrics under
                // the video. The second argument is passed by position as false. Seek buttons
                // always move by 5.
                if (!isLandscape && currentTab == AppTab.STREAM) {
                    // Control bar ABOVE metrics
                    VideoPlayerControlBar(
                        isPlaying = isPlaying,
                        false,
                        onTogglePlayPause = { viewModel.togglePlayPause() },
                        onSeekBackward = { viewModel.seekBackward(5) },
                        onSeekForward = { viewModel.seekForward(5) },
                        onToggleFullscreen = onToggleFullscreen,
                        scaleMode = metrics.scaleMode,
                        inputMode = inputMode,
                        lang = lang,
                        onToggleScaleMode = { viewModel.toggleScaleMode() },
                        onToggleInputMode = { viewModel.toggleInputMode() },
                        modifier = Modifier.fillMaxWidth(),
                        animated = false,
                        isMediaSource = isMediaSource
                    )

                    // Metrics Area underneath
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        // weight(1f) gives the metrics whatever column height is left after the
                        // 16:9 video and the control bar.
                        StreamDetailsContent(viewModel = viewModel)
                    }
                }
            }

            // ── Floating control dock (Portrait Only) ──
            if (!isLandscape && currentTab == AppTab.STREAM) {
                // The dock is declared after the column, so it is drawn on top of the metrics and
                // aligned to the bottom centre of the content box.
                FloatingControlPanel(
                    viewModel = viewModel,
                    isExpanded = controlShiftExpanded,
                    onExpandClick = { controlShiftExpanded = true },
                    onCollapseClick = { controlShiftExpanded = false },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }

            // ── PC Apps Screen ──
            if (currentTab == AppTab.PC_APPS) {
                // The opaque background hides the video preview, which stays composed underneath
                // instead of being removed while another tab is shown.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                ) {
                    PcAppsScreen(viewModel = viewModel)
                }
            }

            // ── UIA Apps Screen ──
            if (currentTab == AppTab.UIA_APPS) {
                // Same covering box as for PC apps. It is reached only when currentTab is
                // UIA_APPS, which no bottom bar item sets.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                ) {
                    UiaAppsScreen(viewModel = viewModel)
                }
            }

            // ── Settings Screen ──
            if (currentTab == AppTab.SETTINGS) {
                // Settings is covered the same way, so returning to the stream tab simply uncovers
                // the preview, which was never removed.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                ) {
                    SettingsScreen(viewModel = viewModel)
                }
            }
        }
    }
}
