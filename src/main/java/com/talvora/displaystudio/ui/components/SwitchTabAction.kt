package com.talvora.displaystudio.ui.components

import com.talvora.displaystudio.model.BrowserTabItem

/** Switches to the given tab when invoked. */
internal class SwitchTabAction internal constructor(
    internal val onSwitchTab: (Int) -> Unit,
    internal val tab: BrowserTabItem
) : () -> Unit {

    /**
     * Passes the tab's id, not its position in the list.
     */
    override fun invoke() {
        onSwitchTab(tab.id)
    }
}
