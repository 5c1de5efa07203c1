/*
 * Renders the desktop app list as a padded column of AppListItem rows, one for each entry in the
 * observed systemApps list, and handles taps on them. A tap first performs a long-press haptic,
 * then asks the view model to launch that app and reports the Boolean result in a short toast. On
 * true the toast is a localized launching message naming the app; on false it is a localized
 * disconnected message. The owner supplies the language, haptic handle, view model and context
 * once at construction, then invokes the block from inside an AnimatedVisibility scope.
 */
package com.talvora.displaystudio.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.DesktopAppItem
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Content block for an AnimatedVisibility scope. The scope is never read here; all inputs come in
 * through the constructor.
 */
internal class PcAppsListContent(
    private val systemApps: State<List<DesktopAppItem>>,
    private val lang: AppLanguage,
    private val haptic: HapticFeedback,
    private val viewModel: DisplayViewModel,
    private val context: Context,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Reading systemApps.value here ties recomposition to the list state. Rows are emitted
            // in list order without keys, and an empty list leaves only the trailing spacer.
            systemApps.value.forEach { app ->
                AppListItem(
                    app = app,
                    lang = lang,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        val launched = viewModel.launchDesktopApp(app)
                        if (launched)
                            Toast.makeText(
                                context, AppStrings.pcAppsLaunching(
                                    lang, app.name
                                ), Toast.LENGTH_SHORT
                            ).show()
                        else
                            Toast.makeText(
                                context,
                                AppStrings.pcAppsDisconnected(lang),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                    }
                )
            }
            // The 6 dp arrangement gap also applies before this spacer. The last row is therefore
            // followed by 6 + 8 = 14 dp, and then by the 6 dp bottom padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}
