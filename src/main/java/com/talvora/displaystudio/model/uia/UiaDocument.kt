/*
 * Holds one UIA payload as an immutable value: app identity and styling, bilingual offline text,
 * an optional layout tree and state map, and playback fields. Every field except appId and appName
 * has a default, so a partial payload still builds.
 */
package com.talvora.displaystudio.model.uia

data class UiaDocument(
    val appId: String,
    val appName: String,
    val status: String = "ready",
    val accentColorHex: String = "#FA2D55",
    val iconName: String = "apps",
    val offlineTitleZh: String = "",
    val offlineTitleEn: String = "",
    val offlineDescZh: String = "",
    val offlineDescEn: String = "",
    val layout: UiaNode? = null,
    val state: Map<String, Any?> = emptyMap(),
    val registeredApps: List<SupportedUiaApp>? = null,
    val isPatch: Boolean = false,
    val id: String = "",
    val screen: String = "",
    val title: String = "",
    val currentTrack: CurrentTrack? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeat: Boolean = false,
    val error: String = "",
    val generatedAt: String = "",
    val items: List<UiaElementNode> = emptyList()
)
