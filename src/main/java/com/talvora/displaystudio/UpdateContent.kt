/*
 * Lays out, in a full-width column, the latest version line from an UpdateInfo, then an optional
 * release date and an optional block of release notes. When an optional part's string is blank,
 * both that part and its spacer are skipped, so an update with only a version shows a single line.
 */
package com.talvora.displaystudio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.util.UpdateInfo

@Composable
fun UpdateContent(lang: AppLanguage, update: UpdateInfo) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = AppStrings.updateLatestVersion(lang, update.latestVersion),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A date that is empty or whitespace-only drops both the 3 dp spacer and the date text, so
        // no gap is left under the version line.
        if (update.releaseDate.isNotBlank()) {
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = AppStrings.updateReleaseDate(lang, update.releaseDate),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        // Notes appear as a bold heading, which is the localised label with a colon appended,
        // followed by the raw notes text with an 18 sp line height for multi-line content.
        if (update.releaseNotes.isNotBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = AppStrings.updateReleaseNotes(lang) + ":",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = update.releaseNotes,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }
}
