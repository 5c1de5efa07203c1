/*
 * Holds the app preferences as one immutable value; omitted fields take their defaults and changes
 * go through copy.
 */
package com.talvora.displaystudio.model

/**
 * Equality and hashing compare every field, as for any data class.
 */
data class AppSettings(
    val isDarkMode: Boolean = true,           // 默认暗黑
    val isAnonymousStatsEnabled: Boolean = true,
    val showSystemStatusBar: Boolean = false, // 默认隐藏系统状态栏
    val autoRotateScreen: Boolean = true,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val sleepTimeout: ScreenSleepTimeout = ScreenSleepTimeout.NEVER,
    val hasDismissedDriverPrompt: Boolean = false,
    val isMicForwardingEnabled: Boolean = false, // 是否开启手机麦克风转发服务
    val inputMode: InputInteractionMode = InputInteractionMode.TOUCH, // 输入交互模式
    val manualHostIp: String = "",               // 手动指定的电脑端 IP 地址
    val manualHostPort: Int = 24060              // 手动指定的电脑端端口
)
