/*
 * Renders one sleep-timeout choice as text from that option's string resource and highlights it
 * when it equals the timeout stored in the observed settings. Because settings.value is read
 * inside invoke, the text recomposes when the stored timeout changes.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.model.ScreenSleepTimeout

internal class SleepTimeoutOption(
    private val timeout: ScreenSleepTimeout,
    private val settings: State<AppSettings>,
) {
    @Composable
    operator fun invoke() {
        // Colour and weight use the same equality test, so the selected option is primary and
        // bold, and every other option is onSurface and normal, all at 13sp.
        Text(
            text = stringResource(this@SleepTimeoutOption.timeout.stringResId),
            color = (if (this@SleepTimeoutOption.settings.value.sleepTimeout ==
                this@SleepTimeoutOption.timeout
            ) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface),
            fontSize = 13.sp, fontWeight = (
                if (this@SleepTimeoutOption.settings.value.sleepTimeout ==
                    this@SleepTimeoutOption.timeout
                ) FontWeight.Bold else FontWeight.Normal
            ),
        )
    }
}
