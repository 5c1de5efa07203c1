/*
 * Binds one tab to a close callback, giving a no-argument handler that passes that tab's id.
 */
package com.talvora.displaystudio.ui.components

import com.talvora.displaystudio.model.BrowserTabItem

/** Closes the given tab when invoked. */
internal class CloseTabAction internal constructor(
    internal val onCloseTab: (Int) -> Unit,
    internal val tab: BrowserTabItem
) : () -> Unit {

    override fun invoke() {
        onCloseTab(tab.id)
    }
}
