/*
 * Applies one page document received as JSON to the view model. Any app registrations are merged
 * first; then the page is stored for its app and shown when that app is on screen or none is
 * chosen. Patches merge into the stored page instead of replacing it. All state lives in
 * view-model flows: the pages map, the supported-apps list rebuilt from the desktop apps, the
 * selected app and the current page.
 */
package com.talvora.displaystudio.viewmodel

import com.talvora.displaystudio.model.uia.LegacyUiaMapper
import com.talvora.displaystudio.model.uia.SupportedUiaApp
import com.talvora.displaystudio.model.uia.UiaJsonParser
import com.talvora.displaystudio.util.AppLogger

internal suspend fun DisplayViewModel.applyUiaPageJson(jsonStr: String) {
    // JSON that fails to parse yields null, and the whole call then does nothing.
    val doc = UiaJsonParser.parse(jsonStr) ?: return
    // Registrations are keyed by app id, so a repeated id replaces the earlier entry.
    doc.registeredApps?.let { apps ->
        apps.forEach { app -> dynamicRegisteredUiaApps[app.id] = app }
    }
    // The app list is rebuilt once, after all registrations are merged.
    if (doc.registeredApps != null) {
        updateSupportedUiaApps(_allDesktopApps.value)
    }

    val hasContent =
        doc.appId.isNotEmpty() ||
            doc.layout != null ||
            doc.state.isNotEmpty()

    // A document with only registrations stops here and leaves the pages untouched.
    if (!hasContent) return

    // An empty appId falls back to the selected app, then to "apple_music".
    val appId = LegacyUiaMapper.normalizeAppId(
        doc.appId.ifEmpty { _selectedUiaApp.value?.id ?: "apple_music" },
        doc.appName,
    )
    // Unknown apps (other than wechat) are registered on the fly from the document's metadata
    if (appId != "wechat" && _supportedUiaApps.value.none { it.id == appId }) {
        // Example: an unknown id with an empty app name is registered with that id as both its
        // name and its English name.
        dynamicRegisteredUiaApps[appId] = SupportedUiaApp(
            id = appId,
            name = doc.appName.ifEmpty { appId },
            nameEn = doc.appName.ifEmpty { appId },
            keywords = listOf(doc.appName.lowercase(), appId),
            isInstalledOnPc = true,
            iconName = doc.iconName,
            accentColorHex = doc.accentColorHex,
        )
        // The list is rebuilt again so the new entry is in it before the page is stored.
        updateSupportedUiaApps(_allDesktopApps.value)
    }
    // A patch merges into the stored page: its state keys override, and an empty status keeps the
    // old one. With no stored page, the patch is used alone.
    val fullDoc = if (doc.isPatch) {
        val current = _uiaPagesByApp.value[appId]
        if (current != null) {
            // Example: stored state {a:1, b:2} patched with {b:3} becomes {a:1, b:3}. Only status
            // and state change, and the rest of the stored page is kept.
            current.copy(
                status = doc.status.ifEmpty { current.status },
                state = current.state + doc.state,
            )
        } else {
            doc.copy(appId = appId)
        }
    } else {
        doc.copy(appId = appId)
    }

    // A fresh map is assigned rather than editing the current value in place.
    val newMap = _uiaPagesByApp.value.toMutableMap()
    newMap[appId] = fullDoc
    // A new map instance is what makes the flow emit; the same map edited in place would compare
    // equal to itself and not count as a change.
    _uiaPagesByApp.value = newMap

    // The page is shown if it belongs to the selected app, or if no app is selected.
    if (_selectedUiaApp.value?.id == appId || _selectedUiaApp.value?.id == null) {
        _currentUiaPage.value = fullDoc
    }
    AppLogger.i("DisplayViewModel", "Loaded UIA Document: ${fullDoc.appName} ($appId, patch=${doc.isPatch}, stateKeys=${fullDoc.state.size})")
}
