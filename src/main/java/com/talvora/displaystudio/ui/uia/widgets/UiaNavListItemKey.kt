/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.talvora.displaystudio.ui.uia.widgets

class UiaNavListItemKey(private val key: ((Any?) -> Any), private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
