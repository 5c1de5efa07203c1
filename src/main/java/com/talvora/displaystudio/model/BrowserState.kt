/*
 * Snapshots browser state: source, active tab id, navigation and loading flags, and tabs.
 */
package com.talvora.displaystudio.model

data class BrowserState(
    val source: String = "",
    val activeId: Int = -1,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isLoading: Boolean = false,
    val tabs: List<BrowserTabItem> = emptyList()
)
