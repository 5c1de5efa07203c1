package com.talvora.displaystudio.ui.components

/** Maps an item index to the key of the item at that index. */
class ItemKeyLambda<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>
) : (Int) -> Any {

    /**
     * Throws IndexOutOfBoundsException unless index is in 0 until items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
