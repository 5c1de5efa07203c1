/*
 * Shows the localized stream tab title at 12 sp, bold only when the current tab is AppTab.STREAM.
 */
package com.talvora.displaystudio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.util.AppStrings

@Composable
internal fun StreamTabLabel(lang: AppLanguage, currentTab: State<AppTab>) {
    // The current tab is read from State, so switching tabs updates this text and moves the bold
    // weight to the newly selected label.
    val selected = currentTab.value == AppTab.STREAM
    Text(
        AppStrings.tabStream(lang),
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
