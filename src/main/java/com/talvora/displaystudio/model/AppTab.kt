/*
 * Lists the app's tabs, each titled in Chinese and English.
 */
package com.talvora.displaystudio.model

enum class AppTab(val titleZh: String, val titleEn: String) {
    STREAM("串流", "Stream"),
    PC_APPS("电脑应用", "PC Apps"),
    UIA_APPS("UI Auto", "UI Auto"),
    SETTINGS("设置", "Settings")
}
