/*
 * Persists an AppSettings value in a private SharedPreferences file and rebuilds it on load.
 * loadSettings reads each key with a default, so a fresh install yields default settings. Unknown
 * language codes, unparsable input-mode names and out-of-range ports also fall back to defaults.
 * saveSettings writes every field through one editor, and both methods reach the same file through
 * prefs.
 */
package com.talvora.displaystudio.util

import android.content.Context
import android.content.SharedPreferences

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.ScreenSleepTimeout

/**
 * Thin SharedPreferences wrapper that persists the user's app settings
 * across restarts.
 */
object SettingsStore {

    /**
     * Load and save must use the same file name and keys; renaming any of them strands stored
     * values, so later loads return the defaults.
     */
    private const val PREF_NAME = "hamzi_display_settings"
    private const val KEY_DARK_MODE = "pref_dark_mode"
    private const val KEY_ANONYMOUS_STATS = "pref_anonymous_stats"
    private const val KEY_SHOW_STATUS_BAR = "pref_show_status_bar"
    private const val KEY_AUTO_ROTATE_SCREEN = "pref_auto_rotate_screen"
    private const val KEY_LANGUAGE = "pref_language"
    private const val KEY_SLEEP_TIMEOUT = "pref_sleep_timeout"
    private const val KEY_DRIVER_PROMPT_DISMISSED = "pref_driver_prompt_dismissed"
    private const val KEY_MIC_FORWARDING = "pref_mic_forwarding"
    private const val KEY_INPUT_MODE = "pref_input_interaction_mode"
    private const val KEY_MANUAL_HOST_IP = "pref_manual_host_ip"
    private const val KEY_MANUAL_HOST_PORT = "pref_manual_host_port"

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun loadSettings(context: Context): AppSettings {
        val p = prefs(context)
        // The stored code is matched against each AppLanguage entry; a missing or unrecognized
        // code yields SYSTEM.
        val language = AppLanguage.entries.find { it.code == (p.getString(KEY_LANGUAGE, AppLanguage.SYSTEM.code) ?: AppLanguage.SYSTEM.code) }
            ?: AppLanguage.SYSTEM
            
        // Absent keys fall back to defaults: dark mode, stats and auto-rotate on; status bar,
        // driver prompt and mic forwarding off. A stored port outside 1..65535, such as 0 or
        // 70000, becomes 24060.
        return AppSettings(
            isDarkMode = p.getBoolean(KEY_DARK_MODE, true),
            isAnonymousStatsEnabled = p.getBoolean(KEY_ANONYMOUS_STATS, true),
            showSystemStatusBar = p.getBoolean(KEY_SHOW_STATUS_BAR, false),
            autoRotateScreen = p.getBoolean(KEY_AUTO_ROTATE_SCREEN, true),
            language = language,
            sleepTimeout = ScreenSleepTimeout.fromSeconds(p.getInt(KEY_SLEEP_TIMEOUT, 0)),
            hasDismissedDriverPrompt = p.getBoolean(KEY_DRIVER_PROMPT_DISMISSED, false),
            isMicForwardingEnabled = p.getBoolean(KEY_MIC_FORWARDING, false),
            inputMode = try {
                // valueOf throws on any name that is not a constant of the enum, such as one that
                // was later renamed; the catch turns that into TOUCH.
                InputInteractionMode.valueOf(
                    p.getString(KEY_INPUT_MODE, InputInteractionMode.TOUCH.name)
                        ?: InputInteractionMode.TOUCH.name
                )
            } catch (e: Exception) {
                InputInteractionMode.TOUCH
            },
            manualHostIp = p.getString(KEY_MANUAL_HOST_IP, "") ?: "",
            manualHostPort = p.getInt(KEY_MANUAL_HOST_PORT, 24060).takeIf { it in 1..65535 } ?: 24060
        )
    }

    /**
     * Sleep timeout is stored as its seconds value and rebuilt through fromSeconds on load. apply
     * updates the in-memory copy at once and writes to disk in the background, so a load right
     * after a save sees the new values.
     */
    fun saveSettings(context: Context, settings: AppSettings) {
        prefs(context).edit()
            .putBoolean(KEY_DARK_MODE, settings.isDarkMode)
            .putBoolean(KEY_ANONYMOUS_STATS, settings.isAnonymousStatsEnabled)
            .putBoolean(KEY_SHOW_STATUS_BAR, settings.showSystemStatusBar)
            .putBoolean(KEY_AUTO_ROTATE_SCREEN, settings.autoRotateScreen)
            .putString(KEY_LANGUAGE, settings.language.code)
            .putInt(KEY_SLEEP_TIMEOUT, settings.sleepTimeout.seconds)
            .putBoolean(KEY_DRIVER_PROMPT_DISMISSED, settings.hasDismissedDriverPrompt)
            .putBoolean(KEY_MIC_FORWARDING, settings.isMicForwardingEnabled)
            .putString(KEY_INPUT_MODE, settings.inputMode.name)
            .putString(KEY_MANUAL_HOST_IP, settings.manualHostIp)
            .putInt(KEY_MANUAL_HOST_PORT, settings.manualHostPort)
            .apply()
    }
}
