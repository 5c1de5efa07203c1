/*
 * Round-trips AppSettings through SettingsStore under Robolectric. It checks defaults on an empty
 * store, equality after a save and a load, and fallback values when the stored entries are out of
 * range or unknown. The third test writes straight into the hamzi_display_settings preferences
 * under the keys the store reads, so it depends on those key names.
 */
package com.talvora.displaystudio.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.ScreenSleepTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallLoadsTheDefaults() {
        assertEquals(AppSettings(), SettingsStore.loadSettings(context))
    }

    @Test
    fun savedSettingsLoadAgain() {
        // Sets every field and takes the last entry of each enum, so data class equality checks
        // the whole set.
        val saved = AppSettings(
            isDarkMode = false, isAnonymousStatsEnabled = false, showSystemStatusBar = true,
            autoRotateScreen = false, language = AppLanguage.entries.last(),
            sleepTimeout = ScreenSleepTimeout.entries.last(), hasDismissedDriverPrompt = true,
            isMicForwardingEnabled = true, inputMode = InputInteractionMode.entries.last(),
            manualHostIp = "127.0.0.1", manualHostPort = 24061
        )
        SettingsStore.saveSettings(context, saved)
        assertEquals(saved, SettingsStore.loadSettings(context))
    }

    @Test
    fun storedPortOutOfRangeOrUnknownNamesFallBack() {
        // commit() writes synchronously, so loadSettings below sees these values.
        context.getSharedPreferences("hamzi_display_settings", Context.MODE_PRIVATE).edit()
            .putInt("pref_manual_host_port", 70000)
            .putString("pref_language", "xx")
            .putString("pref_input_interaction_mode", "JOYSTICK")
            .commit()
        val loaded = SettingsStore.loadSettings(context)
        // 70000 is above 65535, the largest TCP port, so the port falls back to 24060. "xx" and
        // "JOYSTICK" match no enum entry and give SYSTEM and TOUCH.
        assertEquals(24060, loaded.manualHostPort)
        assertEquals(AppLanguage.SYSTEM, loaded.language)
        assertEquals(InputInteractionMode.TOUCH, loaded.inputMode)
    }
}
