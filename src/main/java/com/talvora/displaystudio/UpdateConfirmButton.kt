/*
 * Draws a bold, primary-coloured text button whose tap passes the activity and the apkFile carried
 * by a ReadyToInstall status to AppUpdateManager.installApk.
 */
package com.talvora.displaystudio

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.util.AppUpdateManager
import com.talvora.displaystudio.util.UpdateCheckStatus

@Composable
fun UpdateConfirmButton(activity: MainActivity, ready: UpdateCheckStatus.ReadyToInstall, lang: AppLanguage) {
    // The parameter is ReadyToInstall rather than UpdateCheckStatus, so this button can be built
    // only when a file is present, and each tap calls installApk again.
    TextButton(onClick = { AppUpdateManager.installApk(activity, ready.apkFile) }) {
        Text(
            text = AppStrings.updateConfirm(lang),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
}
