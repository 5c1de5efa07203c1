/*
 * Invoking this writes itemKeyVal into the shared optimisticSelected state, then triggers the
 * node's action with the raw item.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.runtime.MutableState

import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaRenderContext

internal class UiaNavListSelectAction(
    val itemKeyVal: String,
    val ctx: UiaRenderContext,
    val node: UiaNode.NavListNode,
    val rawItem: Any?,
    val optimisticSelected: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Mark the item selected right away, before the action is handled.
        optimisticSelected.value = itemKeyVal
        // The state is written first, so it stays set even if trigger throws.
        ctx.trigger(node.action, rawItem)
    }
}
