/*
 * Supplies the app's user-visible text in Chinese or English, choosing the language on every call
 * from an AppLanguage value. Most functions are one-line branches on isChinese, which resolves
 * SYSTEM from the JVM default locale each time it runs, so nothing is cached and a locale change
 * shows up on the next call. Several functions return fixed text and ignore their language
 * argument. Functions that take extra arguments insert them unchanged into the sentence. The two
 * scale-mode functions map VideoScaleMode to display text with exhaustive when expressions.
 */
package com.talvora.displaystudio.util

import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.VideoScaleMode
import java.util.Locale

/**
 * 多语言字符串管理器
 */
object AppStrings {
    /**
     * Declared const so callers can inline it. No function in this object embeds it, so any text
     * that points users to the website must append it separately.
     */
    const val OFFICIAL_WEBSITE_URL = "https://lumen.example"

    /**
     * The when is exhaustive with no else branch, so adding an AppLanguage value stops compilation
     * here until it is handled. For SYSTEM, Locale.language gives only the ISO language code, so
     * zh_CN and zh_TW both yield "zh" and return true, while en_US yields "en" and returns false.
     * The locale is read fresh on each call, and every string function below that branches on
     * language pays that cost.
     */
    fun isChinese(language: AppLanguage): Boolean = when (language) {
        AppLanguage.ZH -> true
        AppLanguage.EN -> false
        AppLanguage.SYSTEM -> Locale.getDefault().language.startsWith("zh", ignoreCase = true)
    }

    /**
     * Returns the same title for both languages, and the lang parameter is unused. It is kept only
     * so the signature matches the other getters.
     */
    fun appTitle(lang: AppLanguage) = "Lumen Display"
    fun tabStream(lang: AppLanguage) = if (isChinese(lang)) "串流" else "Stream"
    fun tabPcApps(lang: AppLanguage) = if (isChinese(lang)) "电脑应用" else "PC Apps"
    /**
     * Fixed label for both languages, matching uiaAppsTitle below.
     */
    fun tabUiaApps(lang: AppLanguage) = "UI Auto"
    fun tabControl(lang: AppLanguage) = if (isChinese(lang)) "控制" else "Control"
    fun tabSettings(lang: AppLanguage) = if (isChinese(lang)) "设置" else "Settings"

    /**
     * The two control section headings are English in both languages and ignore lang.
     */
    fun controlSectionDisplay(lang: AppLanguage) = "Display"
    fun controlSectionWindow(lang: AppLanguage) = "Window"

    /**
     * Identical to tabUiaApps. Changing one does not change the other.
     */
    fun uiaAppsTitle(lang: AppLanguage) = "UI Auto"
    fun uiaAppsSupportedTitle(lang: AppLanguage) = if (isChinese(lang)) "已适配软件" else "Supported Apps"
    fun uiaAppsInstalled(lang: AppLanguage) = if (isChinese(lang)) "电脑已安装" else "Installed on PC"
    fun uiaAppsNotInstalled(lang: AppLanguage) = if (isChinese(lang)) "电脑未检测到" else "Not detected on PC"
    fun uiaAppsRebuildCardTitle(lang: AppLanguage) = if (isChinese(lang)) "界面重构与操作" else "Interface Rebuild"
    fun uiaAppsSend(lang: AppLanguage) = if (isChinese(lang)) "发送至电脑端" else "Send to PC"
    fun uiaAppsSendSuccess(lang: AppLanguage) = if (isChinese(lang)) "指令已发送" else "Action Sent"
    /**
     * The Chinese text keeps the term UIA inside the sentence, while the English text spells out
     * the source as "UIA page from PC".
     */
    fun uiaAppsWaitingJson(lang: AppLanguage) = if (isChinese(lang)) "等待电脑端下发 UIA 重构页面..." else "Waiting for UIA page from PC..."
    fun uiaAppsDisconnected(lang: AppLanguage) = if (isChinese(lang)) "未连接到电脑" else "Disconnected from PC"
    fun uiaAppsDisconnectedDesc(lang: AppLanguage) = if (isChinese(lang)) {
        "请先连接运行 Lumen Studio 的电脑，连接就绪后将自动同步受支持的软件状态与协同页面"
    } else {
        "Please connect to your PC running Lumen Studio to sync supported apps and interactive pages"
    }

    fun pcAppsTitle(lang: AppLanguage) = if (isChinese(lang)) "电脑应用" else "PC Apps"
    fun pcAppsSearchPlaceholder(lang: AppLanguage) = if (isChinese(lang)) "搜索电脑端应用..." else "Search PC apps..."
    fun pcAppsFrequent(lang: AppLanguage) = if (isChinese(lang)) "常用应用" else "Frequent Apps"
    fun pcAppsInstalled(lang: AppLanguage) = if (isChinese(lang)) "已安装应用" else "Installed Applications"
    fun pcAppsSystem(lang: AppLanguage) = if (isChinese(lang)) "系统工具与组件" else "System Tools"
    fun pcAppsEmpty(lang: AppLanguage) = if (isChinese(lang)) "未检测到电脑端应用" else "No PC apps available"
    fun pcAppsEmptyDesc(lang: AppLanguage) = if (isChinese(lang)) "请确保已连接 PC 且 Lumen Studio 正在运行" else "Please ensure connected to PC and Lumen Studio is running"
    fun pcAppsSearchEmpty(lang: AppLanguage) = if (isChinese(lang)) "未找到匹配应用" else "No matching apps found"
    /**
     * The name is inserted verbatim with no trimming or escaping. For example, name "Notepad"
     * gives "Launching Notepad..." in English and "正在启动 Notepad..." in Chinese.
     */
    fun pcAppsLaunching(lang: AppLanguage, name: String) = if (isChinese(lang)) "正在启动 $name..." else "Launching $name..."
    fun pcAppsDisconnected(lang: AppLanguage) = if (isChinese(lang)) "未连接到电脑" else "Disconnected from PC"
    fun pcAppsDisconnectedDesc(lang: AppLanguage) = if (isChinese(lang)) "请先通过 USB 线连接或在局域网内连接运行 Lumen Studio 的电脑，连接成功后即可同步并启动电脑端应用" else "Please connect this device to your PC running Lumen Studio via USB or Wi-Fi to sync and launch PC apps"
    fun pcAppsRefresh(lang: AppLanguage) = if (isChinese(lang)) "刷新应用列表" else "Refresh App List"

    /**
     * The English status labels are upper case while the Chinese ones have no case. Layouts that
     * size badges by text width should allow for both.
     */
    fun statusStreaming(lang: AppLanguage) = if (isChinese(lang)) "推流中" else "STREAMING"
    fun statusConnecting(lang: AppLanguage) = if (isChinese(lang)) "连接中" else "CONNECTING"
    fun statusPaused(lang: AppLanguage) = if (isChinese(lang)) "已暂停" else "PAUSED"
    fun statusStandby(lang: AppLanguage) = if (isChinese(lang)) "待机" else "STANDBY"

    fun codecCardTitle(lang: AppLanguage) = if (isChinese(lang)) "编码器支持" else "Codec Support"
    fun codecCollapse(lang: AppLanguage) = if (isChinese(lang)) "收起 ▲" else "Collapse ▲"
    /**
     * The count is inserted as given, including zero or negative values. For example, count 3
     * gives "Expand (3) ▼" in English and "展开 (3) ▼" in Chinese.
     */
    fun codecExpand(lang: AppLanguage, count: Int) = if (isChinese(lang)) "展开 ($count) ▼" else "Expand ($count) ▼"
    fun codecDetecting(lang: AppLanguage) = if (isChinese(lang)) "正在检测系统解码器信息..." else "Detecting system decoders..."
    fun codecGeneralSupport(lang: AppLanguage) = if (isChinese(lang)) "通用支持" else "Standard"

    fun waitingSignal(lang: AppLanguage) = if (isChinese(lang)) "正在解析画面..." else "Decoding video..."
    fun establishingLink(lang: AppLanguage) = if (isChinese(lang)) "正在建立零拷贝链路..." else "Establishing streaming pipeline..."
    /**
     * Shown when no host is connected. The text ranks USB ahead of LAN discovery, but this object
     * does not enforce that order.
     */
    fun waitingData(lang: AppLanguage) = if (isChinese(lang)) "未连接 PC · 优先 USB 有线 / 正在搜索 Bonjour 局域网主机" else "Disconnected · Priority USB / Searching Bonjour LAN hosts"
    /**
     * Both values are inserted verbatim in the form "name (ip)". A host named Desk therefore
     * renders as "LAN Host: Desk (" followed by its ip and ")".
     */
    fun discoveredHostItem(lang: AppLanguage, name: String, ip: String) = if (isChinese(lang)) "局域网电脑: $name ($ip)" else "LAN Host: $name ($ip)"
    fun channelUsb(lang: AppLanguage) = if (isChinese(lang)) "USB 有线 (AOA)" else "USB Wired (AOA)"
    fun channelWifi(lang: AppLanguage) = if (isChinese(lang)) "Wi-Fi 局域网" else "Wi-Fi LAN"
    fun driverPromptTitle(lang: AppLanguage) = if (isChinese(lang)) "需要安装桌面端" else "Desktop Driver Required"
    /**
     * Ends with a colon and a trailing space in both languages, so text appended directly after it
     * reads correctly.
     */
    fun driverPromptPrefix(lang: AppLanguage) = if (isChinese(lang)) "请到官网下载桌面端驱动: " else "Please download desktop driver from official website: "

    fun frameInfoTitle(lang: AppLanguage) = if (isChinese(lang)) "帧" else "Frames"
    fun resolution(lang: AppLanguage) = if (isChinese(lang)) "分辨率" else "Resolution"
    fun fps(lang: AppLanguage) = if (isChinese(lang)) "帧率" else "Live FPS"
    fun bitrate(lang: AppLanguage) = if (isChinese(lang)) "码率" else "Bitrate"
    fun totalFrames(lang: AppLanguage) = if (isChinese(lang)) "已解帧" else "Rendered"
    /**
     * A unit meant to follow the totalFrames count. The Chinese unit reuses the same character as
     * frameInfoTitle.
     */
    fun totalFramesUnit(lang: AppLanguage) = if (isChinese(lang)) "帧" else "frames"
    fun physicalLatency(lang: AppLanguage) = if (isChinese(lang)) "帧时延" else "Latency"
    fun avgLatency(lang: AppLanguage) = if (isChinese(lang)) "均值" else "Avg"
    fun cpuLoad(lang: AppLanguage) = if (isChinese(lang)) "App CPU 负载" else "App CPU Load"
    /**
     * The English and Chinese labels differ in scope: English says "Window GPU Load" while Chinese
     * says only GPU load.
     */
    fun gpuLoad(lang: AppLanguage) = if (isChinese(lang)) "GPU 负载" else "Window GPU Load"

    fun settingsGroupDisplay(lang: AppLanguage) = if (isChinese(lang)) "显示与外观" else "Display & Appearance"
    fun darkModeTitle(lang: AppLanguage) = if (isChinese(lang)) "深色模式" else "Dark Theme"
    fun darkModeDesc(lang: AppLanguage) = if (isChinese(lang)) "启用 AMOLED 极黑高对比度显示风格" else "Enable AMOLED pure black contrast theme"
    fun statusBarTitle(lang: AppLanguage) = if (isChinese(lang)) "显示系统状态栏" else "Show System Status Bar"
    fun statusBarDesc(lang: AppLanguage) = if (isChinese(lang)) "在屏幕顶部保留电量、时间与通知栏" else "Keep clock, battery and notifications visible at top"
    fun autoRotateTitle(lang: AppLanguage) = if (isChinese(lang)) "自动旋转屏幕" else "Auto-Rotate Screen"
    fun autoRotateDesc(lang: AppLanguage) = if (isChinese(lang)) "根据重力传感器自动切换横竖屏" else "Automatically rotate screen based on orientation sensor"
    fun sleepTimeoutTitle(lang: AppLanguage) = if (isChinese(lang)) "无画面自动休眠" else "Screen Sleep Timeout"
    fun sleepTimeoutDesc(lang: AppLanguage) = if (isChinese(lang)) "设定时间未接收到新帧时自动关闭屏幕休眠，避免消耗屏幕与寿命" else "Turn off screen when no frames are received to protect screen and device life"

    fun settingsGroupAudio(lang: AppLanguage) = if (isChinese(lang)) "音频与外设" else "Audio & Peripherals"
    fun micForwardingTitle(lang: AppLanguage) = if (isChinese(lang)) "麦克风反向传输至 PC" else "Microphone Forwarding to PC"
    /**
     * The two languages describe the feature differently. English names the transport and the
     * sample format, while Chinese mentions only the 48kHz rate.
     */
    fun micForwardingDesc(lang: AppLanguage) = if (isChinese(lang)) "将手机麦克风音频以 48kHz 低延迟实时传输给 PC 端" else "Stream mobile microphone audio to PC via AOA 2.0 (48kHz Mono PCM)"
    fun micPermissionRequired(lang: AppLanguage) = if (isChinese(lang)) "需要麦克风录音权限方可启用此功能" else "Microphone permission is required to enable this feature"
    fun micStatusStreaming(lang: AppLanguage) = if (isChinese(lang)) "麦克风正在传输" else "Mic Streaming"
    fun micStatusMuted(lang: AppLanguage) = if (isChinese(lang)) "麦克风已静音" else "Mic Muted"

    /**
     * The Chinese heading keeps the English word in parentheses, so a user can find the language
     * setting whichever language is currently shown.
     */
    fun settingsGroupLanguage(lang: AppLanguage) = if (isChinese(lang)) "语言 (Language)" else "Language"
    fun languageTitle(lang: AppLanguage) = if (isChinese(lang)) "界面语言" else "Interface Language"
    fun languageDesc(lang: AppLanguage) = if (isChinese(lang)) "即时切换界面中英文显示" else "Switch UI between English and Chinese instantly"

    fun settingsGroupPrivacy(lang: AppLanguage) = if (isChinese(lang)) "隐私" else "Privacy"
    fun anonymousStatsTitle(lang: AppLanguage) = if (isChinese(lang)) "匿名统计" else "Anonymous Analytics"
    fun anonymousStatsDesc(lang: AppLanguage) = if (isChinese(lang)) "帮助改善 USB 物理链路稳定性与解码稳定性" else "Help diagnose USB link throughput and decode stability"

    fun updateDialogTitle(lang: AppLanguage) = if (isChinese(lang)) "新版本就绪" else "Update Ready"
    fun updateDialogMessage(lang: AppLanguage) = if (isChinese(lang)) "新安装包已在 Wi-Fi 条件下准备好，是否确认安装？" else "New installation package is ready. Confirm install now?"
    fun updateConfirm(lang: AppLanguage) = if (isChinese(lang)) "确认安装" else "Install Now"

    fun checkUpdateTitle(lang: AppLanguage) = if (isChinese(lang)) "检查更新" else "Check for Updates"
    fun checkUpdateDesc(lang: AppLanguage) = if (isChinese(lang)) "检测官网最新版本并在 Wi-Fi 下自动预下载" else "Check website updates and pre-download on Wi-Fi"
    fun statusCheckingUpdate(lang: AppLanguage) = if (isChinese(lang)) "正在检查更新..." else "Checking for updates..."
    /**
     * The percent is not clamped or formatted, and the % sign is literal text after the
     * interpolated number. For example, 42 gives "Downloading update on Wi-Fi (42%)", and 150
     * would show as "(150%)".
     */
    fun statusDownloadingUpdate(lang: AppLanguage, percent: Int) = if (isChinese(lang)) "正在 Wi-Fi 下下载安装包 ($percent%)" else "Downloading update on Wi-Fi ($percent%)"
    fun statusReadyToInstall(lang: AppLanguage) = if (isChinese(lang)) "安装包已就绪，点击安装" else "Package ready, tap to install"
    fun statusAlreadyLatest(lang: AppLanguage) = if (isChinese(lang)) "已是最新版本" else "Already up to date"

    fun aboutTitle(lang: AppLanguage) = if (isChinese(lang)) "关于 Lumen Display" else "About Lumen Display"
    fun protocol(lang: AppLanguage) = if (isChinese(lang)) "物理传输协议" else "Transport Protocol"
    fun decodeCore(lang: AppLanguage) = if (isChinese(lang)) "解码核心" else "Decoder Core"
    fun deviceModel(lang: AppLanguage) = if (isChinese(lang)) "设备型号" else "Device Model"
    fun hardwareId(lang: AppLanguage) = if (isChinese(lang)) "硬件 ID" else "Hardware ID"
    fun androidVersion(lang: AppLanguage) = if (isChinese(lang)) "Android 版本" else "Android Version"
    fun abiArch(lang: AppLanguage) = if (isChinese(lang)) "架构体系" else "ABI Architecture"
    fun openSourceTitle(lang: AppLanguage) = if (isChinese(lang)) "开源许可与免责声明" else "Open Source & Legal Notice"
    fun openSourceSummary(lang: AppLanguage) = if (isChinese(lang)) "Apache 2.0 许可协议、第三方规范与硬件解码说明" else "Apache 2.0 license, standards & hardware decoding notice"
    fun dialogClose(lang: AppLanguage) = if (isChinese(lang)) "关闭" else "Close"

    fun feedbackTitle(lang: AppLanguage) = if (isChinese(lang)) "问题反馈与诊断" else "Feedback & Diagnostics"
    fun feedbackSubtitle(lang: AppLanguage) = if (isChinese(lang)) "预打包运行日志并调起浏览器快速提交工单" else "Pre-upload logs and open feedback page in browser"
    fun feedbackPreparing(lang: AppLanguage) = if (isChinese(lang)) "正在打包诊断日志并连接服务器..." else "Preparing diagnostic logs..."
    fun feedbackError(lang: AppLanguage) = if (isChinese(lang)) "无法调起浏览器，请稍后重试" else "Unable to open browser"

    fun buildExpiredTitle(lang: AppLanguage) = if (isChinese(lang)) "测试版本已过期" else "Test Build Expired"
    /**
     * expiryDate is inserted verbatim, so the caller controls its format. The embedded \n splits
     * each message into two lines when the text component honours newlines.
     */
    fun buildExpiredMessage(lang: AppLanguage, expiryDate: String) = if (isChinese(lang)) {
        "当前内测版本有效期已于 $expiryDate 截止。\n请前往官网下载最新版本以继续使用。"
    } else {
        "This internal test build expired on $expiryDate.\nPlease visit our website to download the latest update."
    }
    fun btnUpdateNow(lang: AppLanguage) = if (isChinese(lang)) "前往官网更新" else "Visit Website"
    fun btnExit(lang: AppLanguage) = if (isChinese(lang)) "退出" else "Exit"

    fun updateTitle(lang: AppLanguage) = if (isChinese(lang)) "发现新版本" else "New Version Available"
    /**
     * The badge text is the same in both languages, and lang is unused.
     */
    fun updateBadge(lang: AppLanguage) = "NEW"
    /**
     * Overlaps in meaning with statusCheckingUpdate, and the English text is identical. The two
     * are separate functions, so editing one leaves the other unchanged.
     */
    fun updateChecking(lang: AppLanguage) = if (isChinese(lang)) "正在检查官方版本..." else "Checking for updates..."
    fun updateUpToDate(lang: AppLanguage) = if (isChinese(lang)) "当前已是最新版本" else "App is up to date"
    fun updateFailed(lang: AppLanguage) = if (isChinese(lang)) "检查更新失败，请稍后重试" else "Failed to check updates"
    fun updateReleaseNotes(lang: AppLanguage) = if (isChinese(lang)) "更新说明" else "Release Notes"
    fun updateFileSize(lang: AppLanguage) = if (isChinese(lang)) "安装包大小" else "Package Size"
    fun updateLater(lang: AppLanguage) = if (isChinese(lang)) "稍后再说" else "Later"
    fun updateDownload(lang: AppLanguage) = if (isChinese(lang)) "立即下载更新" else "Update Now"
    fun updateGotIt(lang: AppLanguage) = if (isChinese(lang)) "我知道了" else "Got it"
    /**
     * The version string is inserted as given after a colon and space, for example "Latest
     * Version: 2.1".
     */
    fun updateLatestVersion(lang: AppLanguage, ver: String) = if (isChinese(lang)) "最新版本: $ver" else "Latest Version: $ver"
    fun updateReleaseDate(lang: AppLanguage, date: String) = if (isChinese(lang)) "发布时间: $date" else "Release Date: $date"

    /**
     * Takes scaleMode before lang, unlike the other functions, which take lang first. The language
     * is resolved once into isZh and then reused by every branch. In the labels, FIT_WIDTH is
     * shown as filling the screen and FIT_HEIGHT as fitting it.
     */
    fun scaleModeLabel(scaleMode: VideoScaleMode, lang: AppLanguage): String {
        val isZh = isChinese(lang)
        return when (scaleMode) {
            VideoScaleMode.ORIGINAL -> if (isZh) "原始比例" else "Original"
            VideoScaleMode.FIT_WIDTH -> if (isZh) "满屏" else "Fill Screen"
            VideoScaleMode.FIT_HEIGHT -> if (isZh) "适合屏幕" else "Fit Screen"
        }
    }

    /**
     * Differs from scaleModeLabel only for ORIGINAL. The two FIT modes return the same text in
     * both functions, so changing one of those labels means changing both functions.
     */
    fun scaleModeShortName(scaleMode: VideoScaleMode, lang: AppLanguage): String {
        val isZh = isChinese(lang)
        return when (scaleMode) {
            VideoScaleMode.ORIGINAL -> if (isZh) "原画大小" else "Native"
            VideoScaleMode.FIT_WIDTH -> if (isZh) "满屏" else "Fill Screen"
            VideoScaleMode.FIT_HEIGHT -> if (isZh) "适合屏幕" else "Fit Screen"
        }
    }
}
