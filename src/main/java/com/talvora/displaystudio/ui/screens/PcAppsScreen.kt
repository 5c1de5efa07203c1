package com.talvora.displaystudio.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.DesktopAppItem
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * PC apps tab: search, the frequent / installed / system groups sent by the PC, and the supported
 * UIA apps, which open the UIA tab. A tap on an app launches it on the PC.
 */
@Composable
fun PcAppsScreen(viewModel: DisplayViewModel) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val settings by viewModel.appSettings.collectAsState()
    val lang = settings.language
    val metrics by viewModel.metrics.collectAsState()
    val searchQuery = viewModel.desktopAppSearchQuery.collectAsState()
    val allApps by viewModel.allDesktopApps.collectAsState()
    val frequentApps = viewModel.frequentDesktopApps.collectAsState()
    val installedApps = viewModel.installedDesktopApps.collectAsState()
    val systemApps = viewModel.systemDesktopApps.collectAsState()
    val filteredApps = viewModel.filteredDesktopApps.collectAsState()
    val isLoading by viewModel.isAppsLoading.collectAsState()
    val uiaApps by viewModel.supportedUiaApps.collectAsState()
    val isConnected = metrics.connectionState == StreamConnectionState.STREAMING ||
        metrics.connectionState == StreamConnectionState.PAUSED

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { viewModel.setDesktopAppSearchQuery(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text(AppStrings.pcAppsSearchPlaceholder(lang)) },
                leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
                trailingIcon = { PcAppsClearSearchButton(searchQuery, viewModel)() },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
            IconButton(onClick = {
                if (!viewModel.refreshDesktopApps()) {
                    Toast.makeText(context, AppStrings.pcAppsDisconnected(lang), Toast.LENGTH_SHORT).show()
                }
            }) {
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(imageVector = Icons.Default.Refresh, contentDescription = AppStrings.pcAppsRefresh(lang))
            }
        }
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (searchQuery.value.isBlank() && uiaApps.isNotEmpty()) {
                PcAppsGroupTitle(AppStrings.uiaAppsSupportedTitle(lang), uiaApps.size, null) {}
                uiaApps.forEach { app ->
                    val installed = app.isInstalledOnPc
                    Surface(
                        onClick = {
                            viewModel.selectUiaApp(app)
                            viewModel.selectTab(AppTab.UIA_APPS)
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = if (AppStrings.isChinese(lang)) app.name else app.nameEn.ifEmpty { app.name },
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                text = if (installed) AppStrings.uiaAppsInstalled(lang) else AppStrings.uiaAppsNotInstalled(lang),
                                style = MaterialTheme.typography.labelSmall,
                                color = if (installed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        }
                    }
                }
            }
            when {
                !isConnected && allApps.isEmpty() ->
                    PcAppsMessage(AppStrings.pcAppsDisconnected(lang), AppStrings.pcAppsDisconnectedDesc(lang))
                isLoading && allApps.isEmpty() ->
                    Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                searchQuery.value.isNotBlank() ->
                    if (filteredApps.value.isEmpty()) PcAppsMessage(AppStrings.pcAppsSearchEmpty(lang), "")
                    else AnimatedVisibility(visible = true) { PcAppsListContent(filteredApps, lang, haptic, viewModel, context).run { invoke() } }
                allApps.isEmpty() ->
                    PcAppsMessage(AppStrings.pcAppsEmpty(lang), AppStrings.pcAppsEmptyDesc(lang))
                else -> {
                    PcAppsGroup(AppStrings.pcAppsFrequent(lang), frequentApps, true, lang, haptic, viewModel, context)
                    PcAppsGroup(AppStrings.pcAppsInstalled(lang), installedApps, true, lang, haptic, viewModel, context)
                    PcAppsGroup(AppStrings.pcAppsSystem(lang), systemApps, false, lang, haptic, viewModel, context)
                }
            }
        }
    }
}

/** A group of apps under a title that folds it in and out; empty groups are left out. */
@Composable
private fun PcAppsGroup(
    title: String,
    apps: State<List<DesktopAppItem>>,
    expandedByDefault: Boolean,
    lang: AppLanguage,
    haptic: HapticFeedback,
    viewModel: DisplayViewModel,
    context: Context,
) {
    if (apps.value.isEmpty()) return
    var expanded by rememberSaveable(title) { mutableStateOf(expandedByDefault) }
    PcAppsGroupTitle(title, apps.value.size, if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown) {
        expanded = !expanded
    }
    AnimatedVisibility(visible = expanded) { PcAppsListContent(apps, lang, haptic, viewModel, context).run { invoke() } }
}

@Composable
private fun PcAppsGroupTitle(title: String, count: Int, icon: ImageVector?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = icon != null, onClick = onClick)
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "$title ($count)",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
        )
        if (icon != null) Icon(imageVector = icon, contentDescription = null)
    }
}

@Composable
private fun PcAppsMessage(title: String, description: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (description.isNotEmpty()) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** One app: the PC's icon (or its initial until the icon arrives), name and path. */
@Composable
internal fun AppListItem(
    app: DesktopAppItem,
    lang: AppLanguage,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            val icon = app.icon
            if (icon != null) {
                Image(bitmap = icon.asImageBitmap(), contentDescription = null, modifier = Modifier.size(36.dp))
            } else {
                Box(
                    modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = app.name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = app.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = app.path,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = AppStrings.pcAppsLaunching(lang, app.name),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
