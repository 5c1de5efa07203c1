/*
 * Holds one supported app's display data; only id and name are required, and the rest have
 * defaults.
 */
package com.talvora.displaystudio.model.uia

import com.talvora.displaystudio.model.DesktopAppItem

data class SupportedUiaApp(
    val id: String,
    val name: String,
    val nameEn: String = name,
    val keywords: List<String> = emptyList(),
    val isInstalledOnPc: Boolean = false,
    val desktopAppItem: DesktopAppItem? = null,
    val description: String = "",
    val iconName: String = "apps",
    val accentColorHex: String = "#FA2D55",
)
