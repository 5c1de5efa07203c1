/*
 * Picks what the activity shows from the values it is handed plus the update state it collects
 * from AppUpdateManager. The expiry check comes first and returns early, so an expired build never
 * reaches the view model lookup, the main screen, the update flows or the console in that
 * composition. Otherwise the children are added in a fixed order. Later Box children draw over
 * earlier ones, so the console lies over the main screen and the sleep veil over both. The view
 * model is the activity's own, and the veil wakes the screen through it.
 */
package com.talvora.displaystudio

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.ui.MainDisplayScreen
import com.talvora.displaystudio.ui.components.LogConsoleView
import com.talvora.displaystudio.util.AppUpdateManager
import com.talvora.displaystudio.util.BuildExpiryManager
import com.talvora.displaystudio.util.UpdateCheckStatus
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Root of the activity's content: the theme, then either the expired-build dialog alone or the main
 * screen with the update dialog and the sleep dimming over it.
 */
@Composable
fun MainContent(
    colorScheme: ColorScheme,
    isExpired: Boolean,
    settings: AppSettings,
    activity: MainActivity,
    isScreenSleeping: Boolean
) {
    // Read once here and passed to every dialog title, message and button below.
    val lang = settings.language
    MaterialTheme(colorScheme = colorScheme) {
        Box(modifier = Modifier.fillMaxSize().background(colorScheme.background)) {
            if (isExpired) {
                // An expired build shows nothing but this dialog, which cannot be dismissed.
                AlertDialog(
                    onDismissRequest = {},
                    title = { ExpiredTitle(lang) },
                    text = { ExpiredMessage(lang, BuildExpiryManager.getExpiryDateString()) },
                    confirmButton = { UpdateButtonContent(activity, lang) },
                    dismissButton = { ExitButton(activity, lang) },
                    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                )
                // Ends only the Box's content lambda. The theme and background still compose, and
                // when isExpired turns false on a later recomposition everything after this point
                // appears.
                return@Box
            }

            // The same instance that MainActivity gets through `by viewModels()`.
            val viewModel = remember(activity) { ViewModelProvider(activity)[DisplayViewModel::class.java] }
            // LocalContext is the language-wrapped context, which is no activity: the screens that ask
            // for a permission get the activity's result registry here.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides activity) {
                MainDisplayScreen(
                    viewModel = viewModel,
                    onToggleFullscreen = {
                        val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        activity.requestedOrientation = if (landscape) {
                            // A landscape orientation switches to fixed portrait. Portrait or an
                            // undefined value switches to sensor landscape, where either landscape
                            // side follows the sensor. The request stays in force after the tap,
                            // so the device no longer rotates on its own.
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        }
                    }
                )
            }

            // Collecting here makes each emission of either flow recompose this block. The two
            // flows are independent, so a ReadyToInstall status shows its dialog whatever
            // showPrompt holds.
            val status by AppUpdateManager.status.collectAsState()
            val showPrompt by AppUpdateManager.showUpdatePrompt.collectAsState()
            // The status is copied to a local because a delegated property cannot be smart cast,
            // and the branches need current as ReadyToInstall or HasUpdate to read manifest or
            // info.
            when (val current = status) {
                is UpdateCheckStatus.ReadyToInstall -> AlertDialog(
                    onDismissRequest = { AppUpdateManager.dismissInstallPrompt() },
                    title = { UpdateTitle(lang) },
                    text = { UpdateContent(lang, current.manifest) },
                    confirmButton = { UpdateConfirmButton(activity, current, lang) },
                    dismissButton = { UpdateLaterButton(lang) }
                )
                // Found off Wi-Fi: asks before downloading over the mobile network.
                is UpdateCheckStatus.HasUpdate -> if (showPrompt) AlertDialog(
                    onDismissRequest = { AppUpdateManager.dismissUpdatePrompt() },
                    title = { UpdateTitle(lang) },
                    text = { UpdateContent(lang, current.info) },
                    confirmButton = {
                        TextButton(onClick = {
                            AppUpdateManager.dismissUpdatePrompt()
                            AppUpdateManager.checkForUpdates(activity, isManual = true)
                        }) { androidx.compose.material3.Text(com.talvora.displaystudio.util.AppStrings.updateDownload(lang)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { AppUpdateManager.dismissUpdatePrompt() }) {
                            androidx.compose.material3.Text(com.talvora.displaystudio.util.AppStrings.updateLater(lang))
                        }
                    }
                )
                else -> {}
            }

            // The floating log console over every screen (drag, reset, clear, hide).
            LogConsoleView()

            // pointerInput(Unit) keeps one tap detector for as long as the veil is shown. While
            // the veil is there, taps land on it instead of the screen below, and each one calls
            // wakeUpScreen. The veil leaves only when the caller passes isScreenSleeping as false.
            if (isScreenSleeping) {
                // Dimmed while no frames arrive; the first touch wakes the screen.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.92f))
                        .pointerInput(Unit) { detectTapGestures { viewModel.wakeUpScreen() } }
                )
            }
        }
    }
}
