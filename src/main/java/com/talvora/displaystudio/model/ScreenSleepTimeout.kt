/*
 * Auto sleep timeout steps in seconds, each with a string resource id and a built-in label, plus a
 * lookup from stored seconds.
 */
package com.talvora.displaystudio.model

import com.talvora.displaystudio.R
import com.talvora.displaystudio.util.AppStrings

/** 屏幕自动息屏时间档位（秒）；0=不休眠 */
enum class ScreenSleepTimeout(val seconds: Int, val stringResId: Int) {
    NEVER(0, R.string.sleep_timeout_never),
    SEC_30(30, R.string.sleep_timeout_30s),
    MIN_1(60, R.string.sleep_timeout_1min),
    MIN_2(120, R.string.sleep_timeout_2min),
    ;

    /**
     * The label is hard-coded text chosen by AppStrings.isChinese, not read from stringResId.
     */
    fun getLabel(lang: AppLanguage = AppLanguage.SYSTEM): String {
        val isZh = AppStrings.isChinese(lang)
        return when (this) {
            NEVER -> if (isZh) "不休眠" else "Never"
            SEC_30 -> if (isZh) "30 秒" else "30s"
            MIN_1 -> if (isZh) "1 分钟" else "1min"
            MIN_2 -> if (isZh) "2 分钟" else "2min"
        }
    }

    companion object {
        /**
         * Unmatched values fall back to NEVER: 45 matches no entry and yields NEVER, the same as
         * 0.
         */
        fun fromSeconds(seconds: Int): ScreenSleepTimeout =
            entries.firstOrNull { it.seconds == seconds } ?: NEVER
    }
}
