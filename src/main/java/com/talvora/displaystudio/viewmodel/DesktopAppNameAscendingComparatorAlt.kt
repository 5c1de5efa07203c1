/*
 * Gives the same case-insensitive ascending name order as DesktopAppNameAscendingComparator, using
 * identical logic.
 */
package com.talvora.displaystudio.viewmodel

import com.talvora.displaystudio.model.DesktopAppItem
import java.util.Comparator

internal class DesktopAppNameAscendingComparatorAlt : Comparator<DesktopAppItem> {
    /**
     * Names that match after lowercasing, such as "Mail" and "mail", return zero and count as
     * equal.
     */
    override fun compare(a: DesktopAppItem, b: DesktopAppItem): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
