/*
 * Serves as a per-item content-type function that gives every item none.
 */
package com.talvora.displaystudio.ui.uia.widgets

/**
 * Returns null for every item, whatever its value.
 */
object UiaNavListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
