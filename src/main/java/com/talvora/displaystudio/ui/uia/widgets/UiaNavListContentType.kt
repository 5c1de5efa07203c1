/*
 * Maps an index to a content type by applying contentType to that item.
 */
package com.talvora.displaystudio.ui.uia.widgets

class UiaNavListContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
