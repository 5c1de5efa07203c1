/*
 * Supplies the pieces for listing capturable displays and windows: a banner for the current
 * target, section headers and selectable cards. SelectedTargetBanner and ControlTargetCard both
 * use ControlTargetIcon and ControlTargetTexts, so a target's icon, title and detail line look the
 * same in both. They differ in background, click handling and which flag tints the icon:
 * connection for the banner, selection for the card. Callers own selection, connection and refresh
 * handling and pass them in; nothing here keeps state.
 */
package com.talvora.displaystudio.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.model.ControlTargetType

/** The captured target with a refresh button for the display and window lists. */
@Composable
internal fun SelectedTargetBanner(
    target: ControlTarget,
    isConnected: Boolean,
    onRefresh: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f))
            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In the banner the icon tint follows the connection flag, so it turns primary only while
        // connected.
        ControlTargetIcon(target, isConnected)
        Spacer(modifier = Modifier.width(10.dp))
        // The weight gives the texts all space left between icon and button, so the refresh button
        // stays pinned to the end and long titles ellipsize instead of pushing it off.
        ControlTargetTexts(target, Modifier.weight(1f))
        IconButton(onClick = onRefresh) {
            SelectedTargetBannerIcon(isConnected = isConnected)
        }
    }
}

/** Section title with its icon and item count. */
@Composable
internal fun SectionHeader(
    title: String,
    count: Int,
    @DrawableRes iconRes: Int,
) {
    Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text beside it already names the
        // section.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(6.dp))
        // Title and count are joined with a middle dot, so "Displays" with 3 items reads "Displays
        // · 3".
        Text(
            text = "$title · $count",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** One display or window; a selected card is outlined in the primary colour. */
@Composable
internal fun ControlTargetCard(
    target: ControlTarget,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Passing onClick to Surface makes the whole card one clickable area. Selection changes both
    // the container colour and adds a 1.5 dp primary border; an unselected card has no border at
    // all.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        border = if (selected) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Here the icon tint follows selection rather than connection, so only the chosen
            // card's icon is primary.
            ControlTargetIcon(target, selected)
            Spacer(modifier = Modifier.width(10.dp))
            ControlTargetTexts(target, Modifier.weight(1f))
        }
    }
}

/**
 * Only WINDOW targets get the window drawable; DISPLAY and any other type fall back to the display
 * drawable. highlighted switches the tint from onSurfaceVariant to primary.
 */
@Composable
internal fun ControlTargetIcon(target: ControlTarget, highlighted: Boolean) {
    Icon(
        painter = painterResource(
            if (target.type == ControlTargetType.WINDOW) R.drawable.ic_control_window else R.drawable.ic_control_display
        ),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Title, then the subtitle and resolution on one line. */
@Composable
private fun ControlTargetTexts(target: ControlTarget, modifier: Modifier) {
    Column(modifier = modifier) {
        // An empty title falls back to the control tab's string, so the placeholder target with an
        // empty title still shows a label.
        Text(
            text = target.title.ifEmpty { stringResource(R.string.tab_control) },
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only empty parts are removed. A subtitle of "" with resolution "1920×1080" gives just
        // "1920×1080", while a whitespace-only subtitle is kept.
        val details = listOf(target.subtitle, target.resolution).filter { it.isNotEmpty() }.joinToString(" · ")
        // When both parts are empty, the second line is left out, so the card shrinks to the title
        // alone.
        if (details.isNotEmpty()) {
            Text(
                text = details,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
