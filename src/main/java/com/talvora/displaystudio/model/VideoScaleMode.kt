/*
 * Defines three video scaling modes, each with two string resource ids and built-in label texts.
 * getLabel and getShortName pass the mode and a language, SYSTEM by default, to AppStrings.
 */
package com.talvora.displaystudio.model

import com.talvora.displaystudio.R
import com.talvora.displaystudio.util.AppStrings

/**
 * The label and shortName defaults equal ORIGINAL's texts, but every constant passes all four
 * arguments.
 */
enum class VideoScaleMode(
    val stringResId: Int,
    val shortStringResId: Int,
    val label: String = "原始比例",
    val shortName: String = "原画大小"
) {
    ORIGINAL(
        R.string.scale_mode_original,
        R.string.scale_mode_short_original,
        "原始比例",
        "原画大小"
    ),
    FIT_WIDTH(
        R.string.scale_mode_fit_width,
        R.string.scale_mode_short_fit_width,
        "满屏",
        "满屏"
    ),
    FIT_HEIGHT(
        R.string.scale_mode_fit_height,
        R.string.scale_mode_short_fit_height,
        "原画",
        "适合屏幕"
    );

    // 按语言取标签；默认 SYSTEM
    fun getLabel(lang: AppLanguage = AppLanguage.SYSTEM): String =
        AppStrings.scaleModeLabel(this, lang)
    fun getShortName(lang: AppLanguage = AppLanguage.SYSTEM): String =
        AppStrings.scaleModeShortName(this, lang)

    /**
     * Cycles ORIGINAL to FIT_WIDTH to FIT_HEIGHT and back to ORIGINAL. The when is used as an
     * expression, so a new constant without a branch will not compile.
     */
    fun next(): VideoScaleMode = when (this) {
        ORIGINAL -> FIT_WIDTH
        FIT_WIDTH -> FIT_HEIGHT
        FIT_HEIGHT -> ORIGINAL
    }
}
