/*
 * Shows the automation pages for each app that a connected PC streams, with an app tab strip, a
 * status header and the active app's page rendered below. State comes from `DisplayViewModel`
 * flows: settings, stream metrics, the supported-app list, the current selection and a per-app
 * page map. From these the screen picks the active app and its document, then builds a
 * `UiaRenderContext` that carries colours, remote state, locally kept widget values and an action
 * callback. That context goes to `UiaDocumentWorkspace`. Tab taps go back through `selectUiaApp`,
 * refresh taps through `refreshCurrentUiaPage`, and widget actions through `sendUiaAction` tagged
 * with the active app id.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.ui.uia.UiaDocumentWorkspace
import com.talvora.displaystudio.ui.uia.UiaIconRegistry
import com.talvora.displaystudio.ui.uia.UiaRenderContext
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Every visible value is derived from collected flows on each recomposition, so a new emission
 * from any of them redraws the header, the tabs and the content card together.
 */
@Composable
fun UiaAppsScreen(
    viewModel: DisplayViewModel,
    modifier: Modifier = Modifier
) {
    // Read once here so the click handlers below and the render context all share the same
    // `Context` and haptic instance.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // `language` and `isDarkMode` drive colours and text on this screen and are also keys of the
    // render-context `remember`, so changing either rebuilds the context.
    val settings by viewModel.appSettings.collectAsState()
    val language = settings.language
    val isDarkMode = settings.isDarkMode
    val metrics by viewModel.metrics.collectAsState()
    // The "wechat" entry is not shown in the tab strip.
    val rawSupportedApps by viewModel.supportedUiaApps.collectAsState()
    // Keyed on the raw list, so the filter runs again only when the flow emits a new list
    // instance.
    val supportedApps = remember(rawSupportedApps) {
        rawSupportedApps.filter { it.id != "wechat" }
    }
    val selectedApp by viewModel.selectedUiaApp.collectAsState()
    val uiaPagesByApp by viewModel.uiaPagesByApp.collectAsState()
    val currentUiaPage by viewModel.currentUiaPage.collectAsState()

    // `PAUSED` counts as streaming, so a paused stream still shows the workspace and keeps refresh
    // enabled.
    val isStreaming = metrics.connectionState == StreamConnectionState.STREAMING ||
        metrics.connectionState == StreamConnectionState.PAUSED

    // Resolve the active tab. If nothing is selected or the selection is the
    // "wechat" entry, fall back to the first tab.
    val activeApp = selectedApp?.takeIf { it.id != "wechat" } ?: supportedApps.firstOrNull()
    // The literal id applies only when no usable app exists at all; for example, no selection and
    // an empty list gives a null `activeApp`, and every lookup then uses that literal id.
    val activeAppId = activeApp?.id ?: "apple_music"
    // The per-app map wins; `currentUiaPage` is a fallback only when its `appId` matches, so a
    // page from another app never shows under this tab.
    val activeDoc = uiaPagesByApp[activeAppId]
        ?: currentUiaPage?.takeIf { it.appId == activeAppId }

    val docStatus = activeDoc?.status
    // A document with a null status, or any status other than the two listed, counts as online
    // while streaming.
    val isOnline = isStreaming && activeDoc != null &&
        docStatus != "disconnected" && docStatus != "offline"

    // Stateful widget values, kept separately per app.
    val widgetStates = remember { mutableMapOf<String, SnapshotStateMap<String, Any?>>() }
    // The first visit to an app creates an empty map; later visits get the same map back from
    // `getOrPut`.
    val appWidgetState = remember(activeAppId) {
        widgetStates.getOrPut(activeAppId) { mutableStateMapOf() }
    }

    // Lookup order is the document's hex if non-empty, then the app's hex, then the fixed default;
    // an empty document hex falls through to the app's.
    val accentHex = activeDoc?.accentColorHex?.takeIf { it.isNotEmpty() }
        ?: activeApp?.accentColorHex
        ?: "#FA2D55"
    // Cached so hex parsing and darkening rerun only when the hex string or the parsed colour
    // changes.
    val accentColor = remember(accentHex) { UiaRenderContext.parseHexColor(accentHex) }
    val darkenedAccent = remember(accentColor) { UiaRenderContext.darkenColor(accentColor) }

    // `darkenedAccent` and `appWidgetState` are not listed as keys, but they change only with
    // `accentColor` and `activeAppId`, which are. A new `state` map on the document also rebuilds
    // the context, so widgets see fresh remote values.
    val renderContext = remember(
        activeAppId, accentColor, isDarkMode, language,
        activeDoc?.state
    ) {
        UiaRenderContext(
            appId = activeAppId,
            accentColor = accentColor,
            accentColorDark = darkenedAccent,
            isDark = isDarkMode,
            lang = language,
            remoteState = activeDoc?.state ?: emptyMap(),
            localState = appWidgetState,
            context = context,
            haptic = haptic,
            onDispatchAction = { action, value, targetId ->
                viewModel.sendUiaAction(action, value, activeAppId, targetId)
            },
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ---------------- Header strip ----------------
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon square tinted with the primary colour.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                        RoundedCornerShape(8.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_tab_uia),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = AppStrings.uiaAppsTitle(language),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(8.dp))
            // ONLINE / SYNCING / OFFLINE pill.
            val pillColor = when {
                isOnline -> OnlineGreen
                isStreaming -> PausedAmber
                else -> OfflineRed
            }
            val statusLabel = when {
                isOnline -> "ONLINE"
                isStreaming -> "SYNCING"
                else -> "OFFLINE"
            }
            Row(
                modifier = Modifier
                    .background(pillColor.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                    .border(1.dp, pillColor.copy(alpha = 0.65f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(pillColor, CircleShape)
                )
                Text(
                    text = statusLabel,
                    color = pillColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.weight(1f))
            // ---- Refresh button ----
            // Always rendered; it is only clickable while streaming, and the
            // dimmed tint signals that it is disabled.
            val refreshTint = if (isStreaming) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            val refreshBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isStreaming) 0.6f else 0.3f)
                    )
                    .border(
                        width = 1.dp,
                        color = refreshBorderColor,
                        shape = RoundedCornerShape(14.dp)
                    )
                    .clickable(enabled = isStreaming) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        viewModel.refreshCurrentUiaPage()
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Refresh",
                    modifier = Modifier.size(14.dp),
                    tint = refreshTint
                )
                Text(
                    text = if (AppStrings.isChinese(language)) "刷新" else "Refresh",
                    color = refreshTint,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // ---------------- App tabs ----------------
        // More than three apps scroll horizontally; otherwise the tabs share
        // the row width equally via weight.
        if (supportedApps.isNotEmpty()) {
            // Four or more apps switch to scrolling; one to three share the width through
            // `weight`, for example three tabs at one third each.
            val needScroll = supportedApps.size > 3
            val scrollState = rememberScrollState()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isDarkMode) 0.35f else 0.6f),
                        RoundedCornerShape(12.dp)
                    )
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.16f),
                        RoundedCornerShape(12.dp)
                    )
                    .then(if (needScroll) Modifier.horizontalScroll(scrollState) else Modifier)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                supportedApps.forEach { app ->
                    val isSelected = activeAppId == app.id
                    // Tabs read only the per-app map, unlike `activeDoc`, so a tab whose page
                    // exists only as `currentUiaPage` shows the app's own accent and icon.
                    val tabDoc = uiaPagesByApp[app.id]
                    val tabAccentHex = tabDoc?.accentColorHex?.takeIf { it.isNotEmpty() } ?: app.accentColorHex
                    // Caches the parsed colour per tab position, so it is parsed again only when
                    // that tab's hex changes.
                    val tabAccent = remember(tabAccentHex) { UiaRenderContext.parseHexColor(tabAccentHex) }
                    val iconName = tabDoc?.iconName?.takeIf { it.isNotEmpty() } ?: app.iconName
                    // Same fallback as the accent: the document's non-empty icon name, otherwise
                    // the app's.
                    val iconVec = UiaIconRegistry.resolve(iconName)
                    // While streaming, a tab counts as online when it has a live
                    // document or the app is installed on the PC.
                    val tabOnline = isStreaming && (tabDoc != null && tabDoc.status != "disconnected" && tabDoc.status != "offline" || app.isInstalledOnPc)
                    // Chinese always uses `name`; other languages use `nameEn` when it is
                    // non-empty, otherwise `name`.
                    val tabName = if (AppStrings.isChinese(language)) app.name else app.nameEn.takeIf { it.isNotEmpty() } ?: app.name
                    Row(
                        // Scrollable mode pads each tab; equal-fill mode
                        // uses weight(1f) to spread tabs across the strip.
                        modifier = (if (needScroll) Modifier.padding(horizontal = 12.dp) else Modifier.weight(1f))
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (isSelected) tabAccent.copy(alpha = if (isDarkMode) 0.22f else 0.14f)
                                else Color.Transparent
                            )
                            .border(
                                width = if (isSelected) 1.dp else 0.dp,
                                color = if (isSelected) tabAccent.copy(alpha = 0.65f) else Color.Transparent,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Selection goes through the ViewModel; `activeAppId` updates on
                                // the next emission of `selectedUiaApp`, which also swaps
                                // `appWidgetState`.
                                viewModel.selectUiaApp(app)
                            }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Per-app icon.
                        Icon(
                            iconVec,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (isSelected) tabAccent else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = tabName,
                            color = if (isSelected) tabAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.width(6.dp))
                        // Online dot — green when the tab is online, gray otherwise.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(
                                    if (tabOnline) OnlineGreen else Color(0xFF94A3B8),
                                    CircleShape
                                )
                        )
                    }
                }
            }
        }

        // ---------------- Main content card ----------------
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (isDarkMode) Color(0xFF101828).copy(alpha = 0.72f)
                    else MaterialTheme.colorScheme.surface
                )
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outline.copy(alpha = if (isDarkMode) 0.22f else 0.14f),
                    RoundedCornerShape(14.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Not streaming always shows the placeholder, even if a cached document exists for the
            // app.
            if (!isStreaming) {
                DisconnectedPlaceholder(language = language)
            } else {
                // `document` may be null, and handling that case is left to the workspace. The
                // display name follows the same language rule as the tabs, with the app id as the
                // final fallback. The icon name comes from the app entry only, never from the
                // document.
                UiaDocumentWorkspace(
                    document = activeDoc,
                    appDisplayName = if (AppStrings.isChinese(language)) (activeApp?.name ?: activeAppId)
                            else (activeApp?.nameEn?.takeIf { it.isNotEmpty() } ?: activeApp?.name ?: activeAppId),
                    appIconName = activeApp?.iconName ?: "apps",
                    ctx = renderContext,
                    onRefresh = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        viewModel.refreshCurrentUiaPage()
                    }
                )
            }
        }
    }
}

/**
 * Centred info icon with a localized title and description, shown whenever the stream is neither
 * streaming nor paused.
 */
@Composable
private fun DisconnectedPlaceholder(language: AppLanguage) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = AppStrings.uiaAppsDisconnected(language),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = AppStrings.uiaAppsDisconnectedDesc(language),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Shared by the status pill and the tab dots; the amber colour marks the SYNCING state.
 */
private val OnlineGreen = Color(0xFF10B981)
private val PausedAmber = Color(0xFFF59E0B)
private val OfflineRed = Color(0xFFEF4444)
