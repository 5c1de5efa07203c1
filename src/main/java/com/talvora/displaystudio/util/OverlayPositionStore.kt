/*
 * Stores the drag offsets of the HUD and log overlays in one private SharedPreferences file.
 * Offsets are kept separately for each screen orientation. A read returns (0, 0) until a save
 * happens in the current orientation.
 */
package com.talvora.displaystudio.util

import android.content.Context

object OverlayPositionStore {
    private const val PREF_NAME = "hamzi_overlay_positions"

    /**
     * Only ORIENTATION_LANDSCAPE gives "land". Portrait, square and undefined all share the "port"
     * keys, such as "hud_offset_x_port".
     */
    private fun getOrientationKey(context: Context): String {
        val orientation = context.resources.configuration.orientation
        return if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "land" else "port"
    }

    private fun getPrefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveHudOffset(context: Context, offsetX: Float, offsetY: Float) {
        val key = getOrientationKey(context)
        // apply writes to disk in the background. A read right afterwards still sees the new
        // values from memory.
        getPrefs(context).edit()
            .putFloat("hud_offset_x_$key", offsetX)
            .putFloat("hud_offset_y_$key", offsetY)
            .apply()
    }

    fun getHudOffset(context: Context): Pair<Float, Float> {
        val key = getOrientationKey(context)
        val prefs = getPrefs(context)
        val x = prefs.getFloat("hud_offset_x_$key", 0f)
        val y = prefs.getFloat("hud_offset_y_$key", 0f)
        return Pair(x, y)
    }

    fun saveLogOffset(context: Context, offsetX: Float, offsetY: Float) {
        val key = getOrientationKey(context)
        getPrefs(context).edit()
            .putFloat("log_offset_x_$key", offsetX)
            .putFloat("log_offset_y_$key", offsetY)
            .apply()
    }

    fun getLogOffset(context: Context): Pair<Float, Float> {
        val key = getOrientationKey(context)
        val prefs = getPrefs(context)
        val x = prefs.getFloat("log_offset_x_$key", 0f)
        val y = prefs.getFloat("log_offset_y_$key", 0f)
        return Pair(x, y)
    }
}
