/*
 * Sorts desktop app items by score, highest first.
 */
package com.talvora.displaystudio.viewmodel

import com.talvora.displaystudio.model.DesktopAppItem
import java.util.Comparator

internal class DesktopAppScoreDescendingComparator : Comparator<DesktopAppItem> {
    /**
     * The arguments are swapped to reverse the natural order: with a at 9 and b at 4 the result is
     * negative, so a comes first.
     */
    override fun compare(a: DesktopAppItem, b: DesktopAppItem): Int =
        compareValues(b.score, a.score)
}
