/*
 * Draws the settings tab icon with a small red dot badge that appears only while hasNewVersion is
 * true. Because the flag is read from State, the dot appears or disappears as it changes.
 */
package com.talvora.displaystudio.ui

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings

@Composable
internal fun SettingsTabIconWithBadge(hasNewVersion: State<Boolean>, lang: AppLanguage) {
    BadgedBox(
        badge = {
            if (hasNewVersion.value) {
                // The badge has no content, so it renders as a plain 10 dp dot, shifted 4 dp right
                // and 1 dp up from its default position.
                Badge(
                    modifier = Modifier
                        .size(10.dp)
                        .offset(x = 4.dp, y = (-1).dp),
                    containerColor = Color(0xFFFF5252),
                )
            }
        },
    ) {
        // The localized settings tab name serves as the icon's content description.
        Icon(Icons.Default.Settings, AppStrings.tabSettings(lang))
    }
}
