/*
 * Reads optional expiry fields from BuildConfig by reflection, so builds without them still
 * compile and fall back to defaults: disabled, build time 0 and an expiry of Long.MAX_VALUE.
 * checkIsExpired rejects a launch when the clock is past the expiry, more than a day before the
 * build time, or more than an hour before the last recorded launch. It records the current time
 * only when all three checks pass.
 */
package com.talvora.displaystudio.util

import android.content.Context
import com.talvora.displaystudio.BuildConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BuildExpiryManager {
    private const val TAG = "BuildExpiryManager"
    private const val PREF_KEY_LAST_RECORDED_TIME = "pref_last_recorded_launch_time"

    fun isExpiryCheckEnabled(): Boolean {
        return try {
            // Any reflection failure, such as a missing field, yields false, which turns off the
            // whole check.
            return BuildConfig::class.java.getField("ENABLE_BUILD_EXPIRATION").getBoolean(null)
        } catch (e: Exception) {
            false
        }
    }

    fun getBuildTimeMs(): Long {
        return try {
            return BuildConfig::class.java.getField("BUILD_TIME_MS").getLong(null)
        } catch (e: Exception) {
            // A result of 0 skips the build-time comparison in checkIsExpired.
            0L
        }
    }

    fun getExpireTimeMs(): Long {
        return try {
            return BuildConfig::class.java.getField("BUILD_EXPIRE_TIME_MS").getLong(null)
        } catch (e: Exception) {
            // Long.MAX_VALUE means the expiry comparison never triggers.
            Long.MAX_VALUE
        }
    }

    /**
     * 检查当前构建是否已过期或者系统时钟发生了回溯
     */
    fun checkIsExpired(context: Context): Boolean {
        if (!isExpiryCheckEnabled()) return false

        val currentTime = System.currentTimeMillis()
        val expireTime = getExpireTimeMs()
        val buildTime = getBuildTimeMs()

        // 1. 拦截：当前时间超过构建有效期
        if (currentTime > expireTime) {
            AppLogger.w(TAG, "Build expired: current=$currentTime > expire=$expireTime")
            return true
        }

        // 2. 拦截：当前时间早于 Build Time 超过 1 天，判定为系统时钟被回调
        if (buildTime > 0 && currentTime < buildTime - 86400000L) { // 24 hours
            AppLogger.w(TAG, "System clock tampered (earlier than build time by >24h): current=$currentTime < build=$buildTime")
            return true
        }

        // 3. 拦截：当前时间早于上次记录的启动时间超过 1 小时，判定为系统时钟被回调
        val prefs = context.getSharedPreferences("hamzi_display_build", Context.MODE_PRIVATE)
        val lastTime = prefs.getLong(PREF_KEY_LAST_RECORDED_TIME, 0L)
        // A lastTime of 0 means no launch has been recorded yet, so the first run skips this
        // check.
        if (lastTime > 0L && currentTime < lastTime - 3600000L) { // 1 hour
            AppLogger.w(TAG, "System clock tampered (earlier than last launch by >1h): current=$currentTime < last=$lastTime")
            return true
        }

        // 更新最后一次启动记录时间到本地
        prefs.edit().putLong(PREF_KEY_LAST_RECORDED_TIME, currentTime).apply()
        return false
    }

    fun getExpiryDateString(): String {
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            format.format(Date(getExpireTimeMs()))
        } catch (e: Exception) {
            ""
        }
    }

    fun getRemainingDays(): Long {
        val diff = getExpireTimeMs() - System.currentTimeMillis()
        // Integer division truncates, so 36 hours left gives 1, and an expired build gives 0.
        return if (diff > 0) diff / 86400000L else 0L
    }
}
