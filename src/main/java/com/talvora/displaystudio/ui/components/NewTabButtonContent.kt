/*
 * Builds the lazy-list item content for the new-tab button: a 28 dp box with a translucent white
 * fill and a centered bold "+" label, and a click anywhere on the box calls onNewTab. Clip comes
 * before background and clickable, so both the fill and the click area follow the 8 dp rounded
 * corners.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of the tab strip's "+" item, which opens a new tab when clicked. */
internal fun newTabButtonContent(onNewTab: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .clickable { onNewTab() },
        contentAlignment = Alignment.Center
    ) {
        // The label handles no clicks itself; the surrounding Box centers it and takes the clicks.
        Text(
            text = "+",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
