package com.talvora.displaystudio.ui.screens

// Items get no content type.
internal class ControlTargetWindowNullContentType : (Any?) -> Nothing? {
    /**
     * Every item returns null, so all share the default content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
