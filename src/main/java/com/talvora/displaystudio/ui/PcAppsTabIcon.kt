/*
 * Draws the PC apps tab icon from a drawable resource at a fixed 24 dp, using the localized tab
 * name as its accessibility description.
 */
package com.talvora.displaystudio.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
internal fun PcAppsTabIcon(lang: AppLanguage) {
    // The content description is the same string the PC apps label shows, so screen readers
    // announce the visible tab name.
    Icon(
        painterResource(R.drawable.ic_tab_apps),
        contentDescription = AppStrings.tabPcApps(lang),
        modifier = Modifier.size(24.dp),
    )
}
