/*
 * Builds the main screen's top app bar: a two-line title with the fixed app name over the current
 * tab's localized name, and an action area showing the stream frame rate. Tab and metrics arrive
 * as State objects, so the bar updates when they change. The bar is hidden entirely while the
 * stream is fullscreen.
 */
package com.talvora.displaystudio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.util.AppStrings

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainDisplayTopBar(
    isStreamFullscreen: Boolean,
    lang: AppLanguage,
    currentTab: State<AppTab>,
    isControlExpanded: MutableState<Boolean>,
    metrics: State<StreamMetrics>,
) {
    // Returning before any UI is emitted means the bar takes no space in fullscreen, rather than
    // showing an empty bar.
    if (isStreamFullscreen) return
    TopAppBar(
        title = {
            MainDisplayTopBarTitle(
                lang = lang,
                currentTab = currentTab,
                isControlExpanded = isControlExpanded,
            )
        },
        actions = {
            MainDisplayTopBarActions(
                lang = lang,
                metrics = metrics,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
    )
}

/** Tab names by key ("STREAM", "PC_APPS", "SETTINGS", ...), localized through AppStrings. */
internal fun getString(key: String, lang: AppLanguage): String = when (key) {
    "STREAM" -> AppStrings.tabStream(lang)
    "PC_APPS" -> AppStrings.tabPcApps(lang)
    "UIA_APPS" -> AppStrings.tabUiaApps(lang)
    "SETTINGS" -> AppStrings.tabSettings(lang)
    else -> key
}

@Composable
private fun MainDisplayTopBarTitle(lang: AppLanguage, currentTab: State<AppTab>, isControlExpanded: MutableState<Boolean>) {
    Column {
        Text(text = "DISPLAY STUDIO", color = MaterialTheme.colorScheme.primary)
        // The enum constant's name is the lookup key. For example, AppTab.SETTINGS goes through
        // getString to AppStrings.tabSettings, and a name with no matching branch is shown as its
        // raw constant name.
        Text(text = getString(currentTab.value.name, lang), color = MaterialTheme.colorScheme.secondary)
    }
}

@Composable
private fun MainDisplayTopBarActions(lang: AppLanguage, metrics: State<StreamMetrics>) {
    // An fps of 60 renders as "60 FPS". The value is shown as-is, with no formatting applied here.
    Text(text = "${metrics.value.fps} FPS", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
