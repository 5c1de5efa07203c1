/*
 * Draws one 34dp-high row of a navigation list inside a lazy list. It takes a label and a value
 * from the item at `index`, which can be a map or any other object. The row counts as selected
 * when `activeSelected` matches either of them, and that choice drives the background, border,
 * indicator bar, icon tint and text style. A click passes the value, the raw item and
 * `optimisticSelected` to `UiaNavListSelectAction`.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaRenderContext

/**
 * `index` must lie within `items`, or the lookup below throws.
 */
@Composable
internal fun LazyItemScope.UiaNavListItem(
    items: List<*>,
    node: UiaNode.NavListNode,
    activeSelected: String,
    ctx: UiaRenderContext,
    optimisticSelected: MutableState<String?>,
    itemIconVec: ImageVector,
    index: Int,
) {
    val itemRaw = items[index]
    val itemMap = (itemRaw as? Map<*, *>)
    // For maps, the label comes from the first non-null of `itemLabelField`, then "name", then
    // `itemValueField`. For example, {name: "Home"} gives "Home" when the label field key is
    // absent. A null item, or a map with none of these keys, gives "".
    val itemLabel = if (itemMap != null)
        (itemMap[node.itemLabelField] ?: itemMap["name"] ?: itemMap[node.itemValueField])?.toString() ?: ""
    else
        itemRaw?.toString() ?: ""
    // For maps, the value falls back to the label field. For non-map items, the value equals the
    // label, so both the selection match and the click key use the item's string form.
    val itemValue = if (itemMap != null)
        (itemMap[node.itemValueField] ?: itemMap[node.itemLabelField])?.toString() ?: ""
    else
        itemLabel
    // An empty `activeSelected` never selects a row, even one whose label and value are both "".
    val isSelected = activeSelected.isNotEmpty() &&
        (activeSelected == itemValue || activeSelected == itemLabel)
    // Selected label colour: brightened accent on dark theme, dark accent otherwise
    val accentD = if (ctx.isDark)
        // Each channel is raised by 0.18 and capped at 1, so red 0.5 becomes 0.68 and red 0.9
        // becomes 1.0. Alpha is forced to opaque.
        Color(
            red = (ctx.accentColor.red + 0.18f).coerceAtMost(1f),
            green = (ctx.accentColor.green + 0.18f).coerceAtMost(1f),
            blue = (ctx.accentColor.blue + 0.18f).coerceAtMost(1f),
            alpha = 1f
        )
    else
        ctx.accentColorDark
    // The clip comes before the background, so the fill is drawn rounded. The selected fill is
    // stronger on dark (0.22) than on light (0.14). The clickable comes before the padding, so the
    // padded edges also respond to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isSelected) ctx.accentColor.copy(alpha = if (ctx.isDark) 0.22f else 0.14f)
                else Color.Transparent
            )
            .border(
                width = if (isSelected) 1.dp else 0.dp,
                color = if (isSelected) ctx.accentColor.copy(alpha = 0.45f)
                else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(
                onClick = UiaNavListSelectAction(
                    itemKeyVal = itemValue,
                    ctx = ctx,
                    node = node,
                    rawItem = itemRaw,
                    optimisticSelected = optimisticSelected,
                )
            )
            .padding(start = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent indicator bar is only coloured when selected. When unselected it stays
        // transparent but keeps its width, so the icon and text never shift sideways.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(16.dp)
                .background(
                    if (isSelected) ctx.accentColor else Color.Transparent,
                    RoundedCornerShape(1.5.dp)
                )
        )
        Spacer(modifier = Modifier.width(6.dp))
        Icon(
            imageVector = itemIconVec,
            contentDescription = null,
            tint = if (isSelected)
                ctx.accentColor
            else
                MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(13.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        // `weight(1f)` gives the label the remaining width, and long labels are cut to one line
        // with an ellipsis.
        Text(
            text = itemLabel,
            modifier = Modifier.weight(1f),
            color = if (isSelected)
                accentD
            else
                MaterialTheme.colorScheme.onSurface,
            fontSize = 11.5.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
