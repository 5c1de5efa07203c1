/*
 * Renders the language part of the settings screen as a padded column: a bold heading, a short
 * description, then a row of three equal-width pills. Each pill is marked selected by comparing
 * settings.value.language with its AppLanguage. A tap passes the context and that language to the
 * view model's setLanguage. Reading settings.value during composition lets the pills recompose
 * when the settings state changes.
 */
package com.talvora.displaystudio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.viewmodel.DisplayViewModel

// ── Settings Screen ────────────────────────────────────────────────────────────

@Composable
fun ColumnScope.SettingsScreenColumnContent(
    settings: State<AppSettings>,
    viewModel: DisplayViewModel,
    context: Context
) {
    // The inner column fills the width with 16dp padding and puts 12dp between the heading,
    // description and pill row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Language section ───────────────────────────────────────────────────
        Text(
            text = stringResource(R.string.settings_group_language),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
        Text(
            text = stringResource(R.string.language_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // Top alignment lines up pills of differing height at their top edges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pill gets weight 1f, so the three split the row width equally after the two 8dp
            // gaps. Only this label comes from a string resource.
            LanguagePill(
                label = stringResource(R.string.language_system),
                selected = settings.value.language == AppLanguage.SYSTEM,
                onClick = { viewModel.setLanguage(context, AppLanguage.SYSTEM) },
                modifier = Modifier.weight(1f)
            )
            // This label is a fixed literal, so it looks the same whatever the current locale.
            LanguagePill(
                label = "简体中文",
                selected = settings.value.language == AppLanguage.ZH,
                onClick = { viewModel.setLanguage(context, AppLanguage.ZH) },
                modifier = Modifier.weight(1f)
            )
            // Only one pill can be selected at a time, because each compares the same language
            // value against a different enum constant.
            LanguagePill(
                label = "English",
                selected = settings.value.language == AppLanguage.EN,
                onClick = { viewModel.setLanguage(context, AppLanguage.EN) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
