/*
 * Renders one data-table row for a lazy-list index: it looks the item up, decides whether it is
 * the active row, and hands everything to DynamicTableRow with an optional click callback.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talvora.displaystudio.model.uia.UiaColumnSpec
import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaRenderContext

internal class UiaDataTableRowContent(
    private val items: List<Any?>,
    private val node: UiaNode.DataTableNode,
    private val activeVal: String,
    private val visibleColumns: List<UiaColumnSpec>,
    private val isCompactMode: Boolean,
    private val ctx: UiaRenderContext
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        @Suppress("UNCHECKED_CAST")
        val rowMap = row as? Map<String, Any?>
        val matchVal = rowMap?.get(node.activeMatchField)?.toString() ?: ""
        // A row is active only when both strings are non-empty and equal; a non-map row or a
        // missing field gives "" and so never matches.
        val isActive = activeVal.isNotEmpty() && matchVal.isNotEmpty() && matchVal == activeVal
        // The click callback is null when the node has no rowAction; otherwise it triggers that
        // action with the raw row.
        DynamicTableRow(
            i, row, rowMap, visibleColumns,
            isActive, isCompactMode, ctx,
            if (node.rowAction != null) { { ctx.trigger(node.rowAction, row) } } else null
        )
    }
}
