package com.talvora.displaystudio.ui.components

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLambda<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>
) : (Int) -> Any? {

    /**
     * Throws IndexOutOfBoundsException unless index is in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
