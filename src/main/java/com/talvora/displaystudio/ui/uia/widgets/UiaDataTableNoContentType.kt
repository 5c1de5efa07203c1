/*
 * Acts as a per-index content-type function for a list of items, reporting no type for any row.
 */
package com.talvora.displaystudio.ui.uia.widgets

/**
 * Returns null for every in-range index; an out-of-range index throws.
 */
class UiaDataTableNoContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Bounds-checks the index; no content type is provided.
        items[index]
        return null
    }
}
