/*
 * Composable renderers for three list-shaped UiaNode variants: a navigation list, a data table
 * with a header panel, and a grid of shortcut children. Each takes its node plus a
 * UiaRenderContext and gets everything dynamic from that context: list data from resolveList,
 * strings from resolveString, the Zh/En text pairs from text, visibility from evalCondition, and
 * theme hints from isDark and accentColor. Both list widgets show a title with a count badge. They
 * switch to an empty-state layout when the resolved list is empty; otherwise they feed item
 * indices into a LazyColumn whose per-item content comes from separate helpers. The table's column
 * header row uses the same width, weight, alignment, 10dp padding and 6dp spacing per column as
 * DynamicTableRow. Child nodes in the table header and the shortcut grid are drawn recursively
 * through UiaNodeAssembler.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.uia.UiaColumnSpec
import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaNodeAssembler
import com.talvora.displaystudio.ui.uia.UiaIconRegistry
import com.talvora.displaystudio.ui.uia.UiaRenderContext

@Composable
fun UiaNavList(
    node: UiaNode.NavListNode,
    ctx: UiaRenderContext,
    modifier: Modifier = Modifier,
) {
    // Resolved on every composition; its size feeds both the count badge and the LazyColumn item
    // count, and an empty result switches to the empty text.
    val rawItems = ctx.resolveList(node.itemsExpr)
    val selected = ctx.resolveString(node.selectedExpr)
    // Locally chosen entry, reset whenever the resolved selection changes
    val selectedOverride = remember(selected) { mutableStateOf<String?>(null) }
    // The local override wins until the resolved value changes. For example, resolved "a" with the
    // override set to "b" gives "b"; a later resolved "c" recreates the state as null and gives
    // "c".
    val activeSelected = selectedOverride.value ?: selected
    val title = ctx.text(node.titleZh, node.titleEn)
    val icon = UiaIconRegistry.resolve(node.itemIcon)
    val accentDark = ctx.accentColor
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 8.dp),
    ) {
        // 头部：标题 + 数量徽章
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // The badge background is the accent colour at 16% alpha behind accent-coloured text.
            Box(
                modifier = Modifier
                    .background(
                        accentDark.copy(alpha = 0.16f),
                        RoundedCornerShape(7.dp),
                    )
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            ) {
                // Counts the raw resolved list, with no filtering.
                Text(
                    text = rawItems.size.toString(),
                    color = accentDark,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The empty text shows only when the raw list is empty.
        if (rawItems.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = ctx.text(node.emptyTextZh, node.emptyTextEn),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Items are addressed by index with no key. Each index is handed, with the whole
                // list, the effective selection and the override state object, to UiaNavListItem.
                // Any write to that state from there changes activeSelected on the next
                // recomposition.
                items(
                    count = rawItems.size,
                    contentType = UiaNavListContentType(UiaNavListNoContentType, rawItems),
                ) { index ->
                    UiaNavListItem(rawItems, node, activeSelected, ctx, selectedOverride, icon, index)
                }
            }
        }
    }
}

@Composable
fun UiaDataTable(
    node: UiaNode.DataTableNode,
    ctx: UiaRenderContext,
    modifier: Modifier = Modifier,
) {
    val rows = ctx.resolveList(node.itemsExpr)
    // An empty resolved title falls back to the node's fixed localized header; any non-empty
    // resolved string is used as is.
    val titleRaw = ctx.resolveString(node.headerTitleExpr)
    val headerTitle =
        if (titleRaw.isEmpty()) {
            ctx.text(node.fallbackHeaderZh, node.fallbackHeaderEn)
        } else {
            titleRaw
        }
    val headerSubtitle = ctx.resolveString(node.headerSubtitleExpr)
    // Used here only to pass through to the row content builder.
    val activeValue = ctx.resolveString(node.activeValueExpr)
    // The unit is appended directly to the row count with no separator, e.g. 12 rows give "12"
    // followed by the unit text.
    val unit = ctx.text(node.countUnitZh, node.countUnitEn)
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The incoming maximum width; everything below that depends on width is derived from this
        // value.
        val availableW = maxWidth
        // Columns whose minimum width does not fit are dropped
        val visibleCols = remember(node.columns, availableW) {
            node.columns.filter { col -> availableW >= col.minWidthDp.dp }
        }
        // A strict comparison: with a threshold of 400, a width of 320dp is compact and exactly
        // 400dp is not.
        val compact = availableW < node.compactHideThresholdDp.dp
        Column(modifier = Modifier.fillMaxSize()) {
            // 面板头部
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (ctx.isDark) {
                            Color.White.copy(alpha = 0.04f)
                        } else {
                            Color(0xFFFAFBFC)
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weight 1 lets the title block take the leftover width, so header actions sit at
                // the end at their natural size.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = headerTitle,
                            modifier = Modifier.weight(1f, fill = false),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                                    RoundedCornerShape(7.dp),
                                )
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        ) {
                            Text(
                                text = "${rows.size}$unit",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // The subtitle line is omitted entirely when the resolved string is empty.
                    if (headerSubtitle.isNotEmpty()) {
                        Text(
                            text = headerSubtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Action children render in declaration order, and each one's visibleWhen is
                // re-evaluated on every recomposition.
                node.headerActions.forEach { child ->
                    if (ctx.evalCondition(child.visibleWhen)) {
                        UiaNodeAssembler(child, ctx)
                    }
                }
            }
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(
                    alpha = if (ctx.isDark) 0.14f else 0.10f,
                ),
            )
            // 列头
            if (visibleCols.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Width precedence: a fixed widthDp wins over weight, and a column with
                    // neither gets weight 1, so a column that has both uses the fixed width.
                    visibleCols.forEach { col ->
                        val colMod = when {
                            col.widthDp != null -> Modifier.width(col.widthDp.dp)
                            col.weight != null -> Modifier.weight(col.weight)
                            else -> Modifier.weight(1f)
                        }
                        // Only the exact strings "center" and "end" change alignment; any other
                        // value, including empty, aligns to the start.
                        val alignStyle = when (col.align) {
                            "center" -> TextAlign.Center
                            "end" -> TextAlign.End
                            else -> TextAlign.Start
                        }
                        Text(
                            text = ctx.text(col.titleZh, col.titleEn),
                            modifier = colMod,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = alignStyle,
                            maxLines = 1,
                        )
                    }
                }
                HorizontalDivider(
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outline.copy(
                        alpha = if (ctx.isDark) 0.12f else 0.08f,
                    ),
                )
            }
            // The empty state depends only on rows, so the column header can still appear above
            // it.
            if (rows.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon and its spacer appear only when emptyIcon is non-empty.
                    if (node.emptyIcon.isNotEmpty()) {
                        val emptyIconVec = UiaIconRegistry.resolve(node.emptyIcon)
                        Icon(
                            imageVector = emptyIconVec,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    Text(
                        text = ctx.text(node.emptyTitleZh, node.emptyTitleEn),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The second line and its spacer are skipped when the localized subtitle is
                    // empty.
                    val subEmpty = ctx.text(node.emptySubtitleZh, node.emptySubtitleEn)
                    if (subEmpty.isNotEmpty()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = subEmpty,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.5.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 12.dp),
                ) {
                    // Each index is delegated: the value UiaDataTableRowContent returns is invoked
                    // with the lazy item scope as receiver and the index.
                    items(count = rows.size, contentType = UiaDataTableNoContentType(rows)) { i ->
                        UiaDataTableRowContent(rows, node, activeValue, visibleCols, compact, ctx).invoke(this, i)
                    }
                }
            }
        }
    }
}

/**
 * Draws one table row. Each column's cell is sized by widthDp or weight and filled from
 * row[col.key]; without a row map, only column 0 takes firstValue. Cells showing a favourite mark
 * or compact sub-fields become a two-line Column, and the rest are a single styled Text.
 */
@Composable
internal fun DynamicTableRow(
    rowIndex: Int,
    firstValue: Any?,
    row: Map<*, *>?,
    columns: List<UiaColumnSpec>,
    isActive: Boolean,
    isCompact: Boolean,
    ctx: UiaRenderContext,
    onClick: (() -> Unit)?,
) {
    // Precedence: an active row always gets the accent tint, even at an odd index. Inactive odd
    // indices are striped and even ones are transparent; a negative index yields -1 from the
    // remainder and stays transparent.
    val rowBg = when {
        isActive -> ctx.accentColor.copy(alpha = if (ctx.isDark) 0.16f else 0.10f)
        rowIndex % 2 == 1 -> if (ctx.isDark) {
            Color.White.copy(alpha = 0.03f)
        } else {
            Color.Black.copy(alpha = 0.025f)
        }
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .then(
                if (onClick != null) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(
                horizontal = 10.dp,
                vertical = if (isCompact) 7.dp else 8.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        columns.forEachIndexed { index, col ->
            val cellModifier = when {
                col.widthDp != null -> Modifier.width(col.widthDp.dp)
                col.weight != null -> Modifier.weight(col.weight)
                else -> Modifier.weight(1f)
            }
            val alignStyle = when (col.align) {
                "center" -> TextAlign.Center
                "end" -> TextAlign.End
                else -> TextAlign.Start
            }
            // Without a row map only the first column shows the raw value
            val mainValue = if (row != null) {
                // A missing key or null value gives an empty string; any other value is shown
                // through toString.
                row[col.key]?.toString() ?: ""
            } else if (index == 0) {
                firstValue?.toString() ?: ""
            } else {
                ""
            }
            // On the active row, a column with a non-empty activeSymbol shows that symbol instead
            // of its value; columns without one keep their value.
            val displayVal = if (isActive && col.activeSymbol.isNotEmpty()) col.activeSymbol else mainValue
            // Only a Boolean true in the favourite field counts; the string "true" or the number 1
            // does not show the mark.
            val showFav = col.favoriteField.isNotEmpty() && (row?.get(col.favoriteField) == true)
            // Built only in compact mode with a row map. Null and empty values are dropped: fields
            // ["a","b","c"] with a=1, b="" and c missing give "1", and a=1, c=2 give "1 · 2".
            val subSummary = if (isCompact && col.compactSubFields.isNotEmpty() && row != null) {
                col.compactSubFields.mapNotNull { k ->
                    row[k]?.toString()?.takeIf { it.isNotEmpty() }
                }.joinToString(" · ")
            } else {
                ""
            }
            // This layout always uses 12sp text, with accent colour and bold on the active row;
            // column align and mono are applied only in the single-Text branch below.
            if (showFav || subSummary.isNotEmpty()) {
                Column(modifier = cellModifier) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = displayVal,
                            modifier = Modifier.weight(1f, fill = false),
                            color = if (isActive) ctx.accentColor else MaterialTheme.colorScheme.onSurface,
                            fontSize = 12.sp,
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        if (showFav) {
                            Icon(
                                imageVector = UiaIconRegistry.resolve("favorite"),
                                contentDescription = "Favorite",
                                modifier = Modifier.size(11.dp),
                                tint = ctx.accentColor,
                            )
                        }
                    }
                    if (subSummary.isNotEmpty()) {
                        Text(
                            text = subSummary,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            } else {
                // Only weighted columns can be emphasized: weight 1.2 or 1.5 qualifies, while
                // weight 1.0 or a column with no weight does not.
                val emphasize = col.weight != null && col.weight >= 1.2f
                // The accent colour is used only on the active row, and only for columns with an
                // activeSymbol or emphasis. Emphasized columns otherwise use the primary text
                // colour, and all others use the muted variant.
                val valueTint = when {
                    isActive && (col.activeSymbol.isNotEmpty() || emphasize) -> ctx.accentColor
                    emphasize -> MaterialTheme.colorScheme.onSurface
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                // The first matching case wins. For example, an inactive fixed-width column gets
                // 10.5sp, an inactive column with weight 1.0 gets 11.5sp, and a column with weight
                // 1.5 gets 12sp either way.
                val fontSize = when {
                    isActive && col.activeSymbol.isNotEmpty() -> 12.sp
                    emphasize -> 12.sp
                    col.widthDp != null -> 10.5.sp
                    else -> 11.5.sp
                }
                // Follows the same active and emphasis rules as the tint: bold for highlighted
                // active cells, medium for emphasized cells, normal otherwise.
                val fontWeight = when {
                    isActive && (col.activeSymbol.isNotEmpty() || emphasize) -> FontWeight.Bold
                    emphasize -> FontWeight.Medium
                    else -> FontWeight.Normal
                }
                Text(
                    text = displayVal,
                    modifier = cellModifier,
                    color = valueTint,
                    fontSize = fontSize,
                    fontWeight = fontWeight,
                    fontFamily = if (col.mono) FontFamily.Monospace else FontFamily.Default,
                    textAlign = alignStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun UiaShortcutGrid(
    node: UiaNode.ShortcutGridNode,
    ctx: UiaRenderContext,
    modifier: Modifier = Modifier,
) {
    // Each item's visibleWhen is evaluated on every composition. When none pass, the early return
    // emits nothing at all, so neither the modifier nor any spacing takes effect.
    val visibleItems = node.items.filter { ctx.evalCondition(it.visibleWhen) }
    if (visibleItems.isEmpty()) return
    // columnsCount must be positive, since chunked throws for zero or negative sizes. Seven
    // visible items with three columns give rows of 3, 3 and 1.
    val rows = visibleItems.chunked(node.columnsCount)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(node.spacingDp.dp),
    ) {
        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(node.spacingDp.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { itemNode ->
                    UiaNodeAssembler(itemNode, ctx, Modifier.weight(1f))
                }
                // Pad an incomplete last row so cells keep equal widths
                repeat(node.columnsCount - rowItems.size) {
                    // Continuing the example, the last row of one item gets two weighted spacers.
                    // Because spacedBy also puts gaps between spacers, its cell matches the width
                    // of cells in full rows.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
