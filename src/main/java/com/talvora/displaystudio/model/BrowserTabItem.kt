/*
 * Describes one browser tab by id, title, URL and loading flag.
 */
package com.talvora.displaystudio.model

data class BrowserTabItem(
    val id: Int,
    val title: String,
    val url: String,
    val isLoading: Boolean = false
)
