/*
 * Sorts desktop app items by name from A to Z, ignoring letter case.
 */
package com.talvora.displaystudio.viewmodel

import com.talvora.displaystudio.model.DesktopAppItem
import java.util.Comparator

internal class DesktopAppNameAscendingComparator : Comparator<DesktopAppItem> {
    /**
     * Lowercasing makes "apple" sort before "Banana", and it makes names that differ only in case
     * compare equal.
     */
    override fun compare(a: DesktopAppItem, b: DesktopAppItem): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
