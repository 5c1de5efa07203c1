/*
 * Draws five small node kinds of a data-driven page, each as a composable that takes its node and
 * a shared render context. The context resolves expressions against page state as a string,
 * boolean or any value, picks one text from a node's language pair, and supplies the accent colour
 * and dark flag. Every widget therefore restyles when those change. Text that comes from an
 * expression falls back to the node's fixed texts when it resolves empty.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaIconRegistry
import com.talvora.displaystudio.ui.uia.UiaRenderContext

/**
 * Shows one text node styled wholly from its fields: size in sp, bold flag, monospace flag and
 * line limit.
 */
@Composable
fun UiaText(node: UiaNode.TextNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    // The fallback is used only when the expression resolves to an empty string.
    val text = ctx.resolveString(node.textExpr).ifEmpty { ctx.text(node.fallbackZh, node.fallbackEn) }
    // Unknown tone or align values fall back to the normal surface colour and start alignment, so
    // an unexpected value in the page data still renders.
    Text(
        text = text,
        modifier = modifier,
        color = when (node.tone) {
            "accent" -> ctx.accentColor
            "secondary", "muted" -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.onSurface
        },
        fontSize = node.fontSizeSp.sp,
        fontWeight = if (node.bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = if (node.mono) FontFamily.Monospace else FontFamily.Default,
        textAlign = when (node.align) {
            "center" -> TextAlign.Center
            "end" -> TextAlign.End
            else -> TextAlign.Start
        },
        maxLines = node.maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Shows a section title with an optional count badge taken from page state.
 */
@Composable
fun UiaSectionHeader(node: UiaNode.SectionHeaderNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    // A list or map shows its size; any other value shows as text, and an empty one hides the badge.
    val count = when (val v = if (node.countFromExpr.isEmpty()) null else ctx.resolveAny(node.countFromExpr)) {
        // An empty count expression skips resolution, and a value that resolves to null also gives
        // an empty string. Example: a state list of three entries gives "3", and the number 12
        // gives "12".
        null -> ""
        is Collection<*> -> v.size.toString()
        is Map<*, *> -> v.size.toString()
        else -> v.toString()
    }
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = ctx.text(node.titleZh, node.titleEn),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // Only an empty string hides the badge, so an empty list still shows "0".
        if (count.isNotEmpty()) {
            Text(
                text = count,
                modifier = Modifier
                    .background(ctx.accentColor.copy(alpha = 0.16f), RoundedCornerShape(7.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = ctx.accentColor,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Shows an on/off pill whose dot, text and tinted background all share one colour chosen by the
 * state expression.
 */
@Composable
fun UiaStatusPill(node: UiaNode.StatusPillNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    // This one boolean decides both the colour and which language pair supplies the text.
    val active = ctx.resolveBoolean(node.stateExpr)
    val color = if (active) ctx.accentColor else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(modifier = Modifier.size(6.dp).background(color, CircleShape))
        Text(
            text = if (active) ctx.text(node.activeTextZh, node.activeTextEn) else ctx.text(node.inactiveTextZh, node.inactiveTextEn),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows a bordered, accent-tinted banner with an icon, an optional caption and a one-line title.
 */
@Composable
fun UiaInfoBanner(node: UiaNode.InfoBannerNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    // The label is a fixed caption; the title comes from state and falls back to the node's text.
    val title = ctx.resolveString(node.titleExpr).ifEmpty { ctx.text(node.fallbackZh, node.fallbackEn) }
    val label = ctx.text(node.labelZh, node.labelEn)
    // The fill is stronger in dark mode (alpha 0.16 against 0.10), while the border stays at 0.35
    // in both themes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ctx.accentColor.copy(alpha = if (ctx.isDark) 0.16f else 0.10f))
            .border(1.dp, ctx.accentColor.copy(alpha = 0.35f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon is looked up by name in the icon registry. Its null content description leaves
        // it out of accessibility output, so it is decorative only.
        Icon(
            imageVector = UiaIconRegistry.resolve(node.icon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ctx.accentColor,
        )
        // Weight 1 gives the text column all the width left after the icon, so the title's
        // ellipsis cuts at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // A caption that comes back empty drops its line, leaving the title alone in the
            // column.
            if (label.isNotEmpty()) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shows a compact now-playing strip with a status dot, a one-line title that has a fallback, and
 * an optional subtitle.
 */
@Composable
fun UiaMediaLcdCard(node: UiaNode.MediaLcdNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(10.dp)
    val playing = ctx.resolveBoolean(node.playingExpr)
    val title = ctx.resolveString(node.titleExpr).ifEmpty { ctx.text(node.fallbackTitleZh, node.fallbackTitleEn) }
    val subtitle = ctx.resolveString(node.subtitleExpr)
    // The background is a fixed dark or light colour picked by the dark flag rather than taken
    // from the theme, while the border follows the theme outline.
    Row(
        modifier = modifier
            .clip(shape)
            .background(Color(if (ctx.isDark) 0xFF0B111C else 0xFFE8EDF3))
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.18f), shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The dot lights in the accent colour while playing.
        Box(
            modifier = Modifier.size(7.dp).background(
                if (playing) ctx.accentColor else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                CircleShape,
            ),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle has no fallback, unlike the title, so an empty resolved value removes
            // the second line.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
