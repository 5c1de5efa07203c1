/*
 * Lists language choices, each pairing a code with Chinese and English labels.
 */
package com.talvora.displaystudio.model

enum class AppLanguage(
    val code: String,
    val labelZh: String,
    val labelEn: String
) {
    SYSTEM("system", "跟随系统", "Follow System"),
    ZH("zh", "简体中文", "Simplified Chinese"),
    EN("en", "English", "English")
}
