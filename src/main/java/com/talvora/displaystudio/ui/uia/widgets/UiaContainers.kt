/*
 * Renders the container and layout nodes of a UiaNode tree with Compose. Column, Row and Card go
 * through their children in order, drop any child whose visibleWhen condition ctx.evalCondition
 * rejects, and add a weight modifier when the child declares one. Each remaining child is then
 * handed to UiaNodeAssembler with the same ctx. Colours follow ctx.isDark and ctx.accentColor, and
 * visible strings come from ctx.text, which picks between the Zh and En fields. SplitPane measures
 * its own width to size a sidebar, and EmptyState draws each of its parts only when that part has
 * content.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaIconRegistry
import com.talvora.displaystudio.ui.uia.UiaNodeAssembler
import com.talvora.displaystudio.ui.uia.UiaRenderContext

@Composable
fun UiaColumn(node: UiaNode.ColumnNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    // Size is applied first, then scrolling, then padding, so the padding sits inside the scrolled
    // content and scrolls with it.
    var columnModifier = if (node.fillMaxSize) modifier.fillMaxSize() else modifier.fillMaxWidth()
    // rememberScrollState keeps the scroll offset across recompositions of this column.
    if (node.scrollable) columnModifier = columnModifier.verticalScroll(rememberScrollState())
    // Padding is added only when at least one side is positive, so a node with both values at zero
    // keeps its modifier unchanged.
    if (node.paddingHorizontalDp > 0 || node.paddingVerticalDp > 0) {
        columnModifier = columnModifier.padding(
            horizontal = node.paddingHorizontalDp.dp,
            vertical = node.paddingVerticalDp.dp,
        )
    }

    Column(
        modifier = columnModifier,
        verticalArrangement = if (node.spacingDp > 0) {
            Arrangement.spacedBy(node.spacingDp.dp)
        } else {
            Arrangement.Top
        },
        horizontalAlignment = Alignment.Start,
    ) {
        node.children.forEach { child ->
            if (!ctx.evalCondition(child.visibleWhen)) return@forEach
            // Modifier.weight here comes from ColumnScope, so a weight shares out the column's
            // leftover height. The chain starts from a fresh Modifier rather than the caller's
            // modifier.
            val childModifier = child.weight?.let { Modifier.weight(it) } ?: Modifier
            UiaNodeAssembler(child, ctx, childModifier)
        }
    }
}

@Composable
fun UiaRow(node: UiaNode.RowNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    var rowModifier = modifier
    // Only the styles "transport_bar" and "toolbar" stretch the row and tint it. Any other style
    // leaves the modifier as it was, without fillMaxWidth. Because the background comes before the
    // padding, the tint also covers the padded area.
    rowModifier = when (node.style) {
        "transport_bar" -> rowModifier.fillMaxWidth().background(
            Color(if (ctx.isDark) 0xFF141C2C else 0xFFF4F6FA),
        )
        "toolbar" -> rowModifier.fillMaxWidth().background(
            if (ctx.isDark) Color.White.copy(alpha = 0.04f) else Color(0xFFFAFBFC),
        )
        else -> rowModifier
    }
    if (node.paddingHorizontalDp > 0 || node.paddingVerticalDp > 0) {
        rowModifier = rowModifier.padding(
            horizontal = node.paddingHorizontalDp.dp,
            vertical = node.paddingVerticalDp.dp,
        )
    }

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(node.spacingDp.dp),
    ) {
        node.children.forEach { child ->
            if (!ctx.evalCondition(child.visibleWhen)) return@forEach
            // In RowScope the weight shares out the row's leftover width instead of its height.
            val childModifier = child.weight?.let { Modifier.weight(it) } ?: Modifier
            UiaNodeAssembler(child, ctx, childModifier)
        }
    }
}

@Composable
fun UiaCard(node: UiaNode.CardNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    // For example, "accent_outline" in dark mode fills with the accent at 16% alpha and in light
    // mode at 10%. "subtle" uses 30% of surfaceVariant, and every other variant uses 50%.
    val bg = when (node.variant) {
        "accent_outline" -> ctx.accentColor.copy(alpha = if (ctx.isDark) 0.16f else 0.10f)
        "subtle" -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.50f)
    }
    // Only "accent_outline" gets a strong accent border. All other variants get a faint outline at
    // 14% alpha.
    val border = if (node.variant == "accent_outline") {
        ctx.accentColor.copy(alpha = 0.60f)
    } else {
        MaterialTheme.colorScheme.outline.copy(alpha = 0.14f)
    }
    val alignment = when (node.contentAlignment) {
        "center" -> Alignment.Center
        else -> Alignment.TopStart
    }

    // Clipping before the background keeps the fill inside the rounded corners. The border reuses
    // the same shape, and padding comes last so children are inset inside the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .padding(node.paddingDp.dp),
        contentAlignment = alignment,
    ) {
        // The inner Column mirrors the box alignment horizontally for "center" and always stacks
        // children 8dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = if (node.contentAlignment == "center") {
                Alignment.CenterHorizontally
            } else {
                Alignment.Start
            },
        ) {
            node.children.forEach { child ->
                if (!ctx.evalCondition(child.visibleWhen)) return@forEach
                val childModifier = child.weight?.let { Modifier.weight(it) } ?: Modifier
                UiaNodeAssembler(child, ctx, childModifier)
            }
        }
    }
}

@Composable
fun UiaSplitPane(
    node: UiaNode.SplitPaneNode,
    ctx: UiaRenderContext,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val availableWidth = maxWidth
        // Fixed sidebar on wide layouts, otherwise a clamped share of the available width.
        val sidebarWidth = if (availableWidth >= node.wideThresholdDp.dp) {
            node.wideSidebarDp.dp
        } else {
            (availableWidth * node.sidebarRatio)
                .coerceIn(node.minSidebarDp.dp, node.maxSidebarDp.dp)
        }

        // Only the width is forced on the outer box, so fillMaxSize here takes its height from
        // whatever constraints the parent supplies.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(sidebarWidth)
                    .fillMaxHeight()
                    .background(
                        if (ctx.isDark) {
                            Color(0xFF0D1424).copy(alpha = 0.85f)
                        } else {
                            Color(0xFFF1F5F9)
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The left node gets fillMaxSize, so it fills the sidebar width that was computed
                // above.
                UiaNodeAssembler(node.left, ctx, Modifier.fillMaxSize())
            }

            VerticalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = if (ctx.isDark) 0.18f else 0.12f),
            )

            // weight(1f) gives the right pane all the width left after the sidebar and the 1dp
            // divider.
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                UiaNodeAssembler(node.right, ctx, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
fun UiaDivider(node: UiaNode.DividerNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    // The alpha pair 0.18 dark and 0.12 light matches the split pane divider, so both dividers
    // look the same.
    val color = MaterialTheme.colorScheme.outline.copy(alpha = if (ctx.isDark) 0.18f else 0.12f)
    if (node.vertical) {
        VerticalDivider(modifier = modifier, thickness = node.thicknessDp.dp, color = color)
    } else {
        HorizontalDivider(modifier = modifier, thickness = node.thicknessDp.dp, color = color)
    }
}

@Composable
fun UiaSpacer(node: UiaNode.SpacerNode, modifier: Modifier = Modifier) {
    // Width and height are added only when they are positive. A spacer with a weight gets no fixed
    // height, which leaves its size to any weight modifier in the incoming modifier.
    val spacerModifier = modifier
        .then(if (node.widthDp > 0) Modifier.width(node.widthDp.dp) else Modifier)
        .then(if (node.heightDp > 0 && node.weight == null) Modifier.height(node.heightDp.dp) else Modifier)
    Spacer(modifier = spacerModifier)
}

@Composable
fun UiaEmptyState(
    node: UiaNode.EmptyStateNode,
    ctx: UiaRenderContext,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty icon name hides both the icon and the 10dp gap below it.
        if (node.icon.isNotEmpty()) {
            Icon(
                imageVector = UiaIconRegistry.resolve(node.icon),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = ctx.accentColor,
            )
            Spacer(modifier = Modifier.height(10.dp))
        }

        // ctx.text chooses between the Zh and En strings, and an empty result hides the title.
        val title = ctx.text(node.titleZh, node.titleEn)
        if (title.isNotEmpty()) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }

        val subtitle = ctx.text(node.subtitleZh, node.subtitleEn)
        if (subtitle.isNotEmpty()) {
            // The gap sits inside the check, so no 6dp space is left behind when the subtitle is
            // empty.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center,
            )
        }

        val actionText = ctx.text(node.actionTextZh, node.actionTextEn)
        // The button appears only when there is both an action and a non-empty label.
        if (node.action != null && actionText.isNotEmpty()) {
            Spacer(modifier = Modifier.height(14.dp))
            Button(
                onClick = remember(node, ctx) { { ctx.trigger(node.action) } },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ctx.accentColor),
            ) {
                Text(
                    text = actionText,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
