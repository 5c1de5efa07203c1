/*
 * Keeps the display client's screen state in StateFlows and links it to a streaming demuxer.
 * Incoming video frames go to the native decoder, audio goes to the player, and JSON messages
 * about browser tabs, capture targets, desktop apps, icons and stream state are parsed into flows.
 * User actions go back out as control commands. A 500 ms ticker polls the decoder and the demuxer
 * to work out frame rate, latency, connection state and screen sleep. USB AOA comes before Wi-Fi:
 * opening the accessory stops Bonjour discovery and cancels TCP connects, and a USB close or a
 * Wi-Fi drop starts discovery and reconnection again.
 */
package com.talvora.displaystudio.viewmodel

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvora.displaystudio.aoa.AoaStreamDemuxer
import com.talvora.displaystudio.aoa.VideoFrameHeader
import com.talvora.displaystudio.audio.AoaAudioPlayer
import com.talvora.displaystudio.audio.AoaMicRecorder
import com.talvora.displaystudio.jni.NativeDecoder
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.BrowserState
import com.talvora.displaystudio.model.BrowserTabItem
import com.talvora.displaystudio.model.ChannelType
import com.talvora.displaystudio.model.CodecFormat
import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.model.ControlTargetType
import com.talvora.displaystudio.model.DesktopAppItem
import com.talvora.displaystudio.model.DeviceCodecItem
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.ScreenSleepTimeout
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.model.uia.CurrentTrack
import com.talvora.displaystudio.model.uia.SupportedUiaApp
import com.talvora.displaystudio.model.uia.UiaArtwork
import com.talvora.displaystudio.model.uia.UiaDocument
import com.talvora.displaystudio.model.uia.UiaElementAction
import com.talvora.displaystudio.model.uia.UiaElementNode
import com.talvora.displaystudio.model.uia.UiaElementStyle
import com.talvora.displaystudio.network.BonJourDiscoveryManager
import com.talvora.displaystudio.network.DiscoveredHost
import com.talvora.displaystudio.network.TransportType
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.AppUpdateManager
import com.talvora.displaystudio.util.CodecCapabilityUtil
import com.talvora.displaystudio.util.SettingsStore
import com.talvora.displaystudio.util.SystemLoadMonitor
import com.talvora.displaystudio.util.UpdateCheckStatus
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class DisplayViewModel : ViewModel() {
    /**
     * The current tab also controls side effects. selectTab and onConnectionStateChanged fetch the
     * desktop app list only when PC_APPS (or UIA_APPS in selectTab) is showing and the list is
     * empty.
     */
    private val _currentTab = MutableStateFlow(AppTab.STREAM)
    val currentTab = _currentTab.asStateFlow()

    /**
     * This is the one in-memory copy of the settings. Every setter copies it, publishes the copy
     * and then saves that whole object through SettingsStore, so a save always writes the latest
     * values of every field. initSettings replaces it completely with what was stored.
     */
    internal val _appSettings = MutableStateFlow(AppSettings())
    val appSettings = _appSettings.asStateFlow()

    private val _deviceCodecs = MutableStateFlow<List<DeviceCodecItem>>(emptyList())
    val deviceCodecs = _deviceCodecs.asStateFlow()

    /**
     * Several writers share the metrics: the ticker, the mock loop, the AOA open/close handlers,
     * the Wi-Fi reconnect path and onConnectionStateChanged. Each one uses copy(), so fields a
     * writer does not name, such as scaleMode or channelLabel, carry over from the previous value.
     */
    internal val _metrics = MutableStateFlow(StreamMetrics())
    val metrics = _metrics.asStateFlow()

    /**
     * While this is true, the ticker skips all sampling and state mapping, so the mock loop is the
     * only writer of the streaming figures.
     */
    private val _isMockRunning = MutableStateFlow(false)
    val isMockRunning = _isMockRunning.asStateFlow()

    // ==== 播放控制状态 ====
    internal val _isPlaying = MutableStateFlow(true)
    /**
     * Playback starts as playing. _isPlaying controls whether demuxed audio is written to the
     * player and is one of the conditions for the ticker's active-streaming branch. It changes
     * through togglePlayPause, through desktop stream-state messages, and is forced back to true
     * when USB opens or closes.
     */
    val isPlaying = _isPlaying.asStateFlow()

    /**
     * Only the ticker sets this to true, once the sleep timeout has passed. A received frame,
     * wakeUpScreen, choosing NEVER as the timeout, or an AOA open clears it.
     */
    internal val _isScreenSleeping = MutableStateFlow(false)
    val isScreenSleeping = _isScreenSleeping.asStateFlow()

    /**
     * Stays "default" until a browser-state message or a stream-state message with a non-empty
     * source replaces it.
     */
    private val _streamSource = MutableStateFlow("default")
    val streamSource = _streamSource.asStateFlow()

    private val _browserState = MutableStateFlow(BrowserState())
    val browserState = _browserState.asStateFlow()

    /**
     * These three flows belong to AppUpdateManager and are only passed through here. Nothing in
     * this class writes to them.
     */
    val hasNewVersion = AppUpdateManager.hasNewVersion
    val updateStatus = AppUpdateManager.status
    val latestUpdateInfo = AppUpdateManager.latestUpdateInfo

    /**
     * An empty string means no target is selected. Ids use the form "display_<index>" or
     * "win_<hwnd>", which selectControlTarget parses back when a target is missing from both
     * lists.
     */
    private val _selectedTargetId = MutableStateFlow("")
    val selectedTargetId = _selectedTargetId.asStateFlow()

    private val _displayTargets = MutableStateFlow<List<ControlTarget>>(emptyList())
    val displayTargets = _displayTargets.asStateFlow()

    private val _windowTargets = MutableStateFlow<List<ControlTarget>>(emptyList())
    val windowTargets = _windowTargets.asStateFlow()



    /**
     * Decoded icons are keyed by app id as text. The map survives a new app list, so icons that
     * arrived earlier are attached while the list is parsed. Only clearDesktopApps empties it.
     */
    private val appIconMap = ConcurrentHashMap<String, Bitmap>()
    /**
     * Keeps the last frequent-id list from the PC so that re-grouping after an icon bundle uses
     * the same order as the app list it came with.
     */
    private var cachedFrequentIds = emptyList<String>()

    /**
     * The full app list as parsed from the PC. An empty list is what triggers an automatic refresh
     * in selectTab and onConnectionStateChanged.
     */
    internal val _allDesktopApps = MutableStateFlow<List<DesktopAppItem>>(emptyList())
    val allDesktopApps = _allDesktopApps.asStateFlow()

    private val _frequentDesktopApps = MutableStateFlow<List<DesktopAppItem>>(emptyList())
    val frequentDesktopApps = _frequentDesktopApps.asStateFlow()

    private val _installedDesktopApps = MutableStateFlow<List<DesktopAppItem>>(emptyList())
    val installedDesktopApps = _installedDesktopApps.asStateFlow()

    private val _systemDesktopApps = MutableStateFlow<List<DesktopAppItem>>(emptyList())
    val systemDesktopApps = _systemDesktopApps.asStateFlow()

    private val _desktopAppSearchQuery = MutableStateFlow("")
    val desktopAppSearchQuery = _desktopAppSearchQuery.asStateFlow()

    /**
     * Stays empty while the search query is blank. It is not a copy of all apps, so the UI must
     * choose which list to show.
     */
    private val _filteredDesktopApps = MutableStateFlow<List<DesktopAppItem>>(emptyList())
    val filteredDesktopApps = _filteredDesktopApps.asStateFlow()

    /**
     * Set true when a list request goes out. It is cleared by the reply, by the 8-second timeout,
     * by a failed send or by clearDesktopApps.
     */
    private val _isAppsLoading = MutableStateFlow(false)
    val isAppsLoading = _isAppsLoading.asStateFlow()

    /**
     * There is at most one pending timeout. Each refresh cancels the previous one before starting
     * a new one.
     */
    private var appLoadingTimeoutJob: Job? = null

    /**
     * The built-in app entries. updateSupportedUiaApps always places them first, and their
     * keywords are matched against lowercased desktop app names and paths to find an installed
     * copy.
     */
    private val defaultSupportedUiaApps = listOf(
        SupportedUiaApp(
            id = "apple_music",
                name = "Apple Music",
                nameEn = "Apple Music",
            keywords = listOf("apple music", "applemusic"),
            iconName = "music",
            accentColorHex = "#FA2D55",
            description = "支持媒体播放控制、歌单切换与歌曲点播"
        )
    )
    /**
     * Apps registered at runtime, keyed by id, in insertion order. They override built-in fields
     * with their non-empty values, or are added after the defaults. clearDesktopApps empties this
     * map.
     */
    internal val dynamicRegisteredUiaApps = java.util.LinkedHashMap<String, SupportedUiaApp>()

    /**
     * Always holds the merged result of updateSupportedUiaApps after the first merge. Before that
     * it holds the raw default list.
     */
    internal val _supportedUiaApps = MutableStateFlow(defaultSupportedUiaApps)
    val supportedUiaApps = _supportedUiaApps.asStateFlow()

    /**
     * Keeps the last page received for each app id, so switching apps can show cached content at
     * once. It is emptied on every disconnect through clearDesktopApps.
     */
    internal val _uiaPagesByApp = MutableStateFlow<Map<String, UiaDocument>>(emptyMap())
    val uiaPagesByApp = _uiaPagesByApp.asStateFlow()

    /**
     * The page for the selected app only, or null when that app has no cached page yet.
     */
    internal val _currentUiaPage = MutableStateFlow<UiaDocument?>(null)
    val currentUiaPage = _currentUiaPage.asStateFlow()

    /**
     * Starts on the first default app. updateSupportedUiaApps keeps the selection when the id
     * still exists in its result, and otherwise falls back to the first app, or null if there are
     * none.
     */
    internal val _selectedUiaApp = MutableStateFlow<SupportedUiaApp?>(defaultSupportedUiaApps.firstOrNull())
    val selectedUiaApp = _selectedUiaApp.asStateFlow()

    /**
     * The cached page, possibly null, is shown before the refresh request goes out, so the UI
     * never shows the previous app's page while it waits for the reply.
     */
    fun selectUiaApp(app: SupportedUiaApp) {
        _selectedUiaApp.value = app
        _currentUiaPage.value = _uiaPagesByApp.value[app.id]
        sendUiaAction(action = "refresh", value = "", appId = app.id)
    }

    fun refreshCurrentUiaPage() {
        // Choosing the app id: selected app, then the current page's appId, then "apple_music".
        val app = _selectedUiaApp.value?.id ?: _currentUiaPage.value?.appId ?: "apple_music"
        sendUiaAction(action = "refresh", value = "", appId = app)
    }

    /**
     * Builds a JSON command with appId, action, value, the current time in ms and, when targetId
     * is not empty, targetId. appId uses the same fallback chain as refreshCurrentUiaPage unless
     * an explicit appId is given. The demuxer's result is only logged, so a failed send is silent
     * to callers.
     */
    fun sendUiaAction(action: String, value: String, appId: String? = null, targetId: String = "") {
        val targetAppId = appId ?: _selectedUiaApp.value?.id ?: _currentUiaPage.value?.appId ?: "apple_music"
        val json = JSONObject().apply {
            put("appId", targetAppId)
            put("action", action)
            put("value", value)
            if (targetId.isNotEmpty()) {
                put("targetId", targetId)
            }
            put("timestamp", System.currentTimeMillis())
        }
        val success = demuxer.sendUiaAction(json.toString())
        AppLogger.i("DisplayViewModel", "Sent UIA action '$action' ($targetAppId): success=$success")
    }

    private fun handleUiaPageJson(jsonStr: String) {
        viewModelScope.launch {
            try {
                val root = JSONObject(jsonStr)
                val type = root.optString("type", "")
                if (type == "UIAOperationError" || type == "UIAActionExecuted") {
                    AppLogger.i("DisplayViewModel", "UIA Status Update: type=$type, success=${root.optBoolean("success", false)}, message=${root.optString("message", "")}")
                    return@launch
                }
                if (type != "UIAPageUpdated") return@launch

                val appId = root.optString("appId", "")
                if (appId.isBlank()) return@launch

                if (root.optBoolean("appUnavailable", false)) {
                    AppLogger.w("DisplayViewModel", "$appId UIA error (black screen fallback): ${root.optString("errorMessage", "")}")
                    val unavailableDocument = UiaDocument(
                        appId = appId,
                        appName = root.optString("appName", root.optString("app", appId)),
                        playing = false,
                        error = root.optString("errorMessage", "")
                    )
                    val oldPages = _uiaPagesByApp.value
                    val updatedPages = oldPages.toMutableMap().apply { put(appId, unavailableDocument) }
                    _uiaPagesByApp.value = updatedPages
                    
                    if (_selectedUiaApp.value?.id == appId) {
                        _currentUiaPage.value = unavailableDocument
                    }
                    return@launch
                }

                val rootObj = root.optJSONObject("root")
                val items = mutableListOf<UiaElementNode>()
                if (rootObj != null) {
                    items.add(parseUiaNode(rootObj))
                }

                val document = UiaDocument(
                    id = root.optString("id", ""),
                    appId = appId,
                    appName = root.optString("appName", root.optString("app", appId)),
                    screen = root.optString("screen", "Main"),
                    title = root.optString("title", "Untitled"),
                    currentTrack = root.optJSONObject("currentTrack")?.let { trackObj ->
                        CurrentTrack(
                            title = trackObj.optString("title", "Unknown"),
                            artist = trackObj.optString("artist", "Unknown"),
                            album = trackObj.optString("album", ""),
                            artworkUrl = trackObj.optString("artworkUrl", ""),
                            durationMs = trackObj.optLong("durationMs", 0L)
                        )
                    },
                    playing = root.optBoolean("playing", false),
                    positionMs = root.optLong("positionMs", 0L),
                    shuffle = root.optBoolean("shuffle", false),
                    repeat = root.optBoolean("repeat", false),
                    error = root.optString("error", ""),
                    generatedAt = root.optString("generatedAt", ""),
                    items = items
                )

                val oldPages = _uiaPagesByApp.value
                val updatedPages = oldPages.toMutableMap().apply { put(appId, document) }
                _uiaPagesByApp.value = updatedPages

                if (_selectedUiaApp.value?.id == appId) {
                    _currentUiaPage.value = document
                }
            } catch (e: Exception) {
                AppLogger.w("DisplayViewModel", "Failed to parse UIA page JSON: ${e.message}")
            }
        }
    }

    private fun parseUiaNode(json: JSONObject): UiaElementNode {
        val style = json.optJSONObject("style")?.let { s ->
            UiaElementStyle(
                variant = s.optString("variant", null),
                prominent = s.optBoolean("prominent", false),
                tintHex = s.optString("tintHex", null),
                backgroundHex = s.optString("backgroundHex", null),
                foregroundHex = s.optString("foregroundHex", null),
                shadowOpacity = s.optDouble("shadowOpacity", 0.0).toFloat(),
                shadowRadius = s.optDouble("shadowRadius", 0.0).toFloat()
            )
        }

        val action = json.optJSONObject("action")?.let { a ->
            UiaElementAction(
                type = a.optString("type", "press")
            )
        }

        val artwork = json.optJSONObject("artwork")?.let { art ->
            UiaArtwork(
                url = art.optString("url", null),
                tintHex = art.optString("tintHex", null)
            )
        }

        val childrenList = mutableListOf<UiaElementNode>()
        val childrenArray = json.optJSONArray("children")
        if (childrenArray != null) {
            for (i in 0 until childrenArray.length()) {
                childrenList.add(parseUiaNode(childrenArray.getJSONObject(i)))
            }
        }

        return UiaElementNode(
            id = json.optString("id", "unknown"),
            type = json.optString("type", "group"),
            label = json.optString("label", null),
            value = json.optString("value", null),
            placeholder = json.optString("placeholder", null),
            enabled = json.optBoolean("enabled", true),
            selected = json.optBoolean("selected", false),
            icon = json.optString("icon", null),
            artwork = artwork,
            style = style,
            action = action,
            children = childrenList
        )
    }

    /**
     * Rebuilds the supported app list in three steps: copy the defaults into an ordered map, merge
     * the runtime registrations on top, then mark each app as installed if some desktop app
     * matches one of its keywords. It is called with an empty list from clearDesktopApps and with
     * the current list whenever apps or icons change.
     */
    internal fun updateSupportedUiaApps(desktopApps: List<DesktopAppItem>) {
        val combinedMap = linkedMapOf<String, SupportedUiaApp>()
        
        // 1. 导入默认支持的应用
        defaultSupportedUiaApps.forEach { app ->
            combinedMap[app.id] = app
        }

        // 2. 合并动态上报的应用
        dynamicRegisteredUiaApps.forEach { (id, dynamicApp) ->
            val defaultApp = combinedMap[id]
            // An id that is in both: each non-empty string from the registration wins, empty
            // strings keep the default value, and the installed flag is the OR of both.
            if (defaultApp != null) {
                combinedMap[id] = defaultApp.copy(
                    name = dynamicApp.name.ifEmpty { defaultApp.name },
                    nameEn = dynamicApp.nameEn.ifEmpty { defaultApp.nameEn },
                    isInstalledOnPc = dynamicApp.isInstalledOnPc || defaultApp.isInstalledOnPc,
                    iconName = dynamicApp.iconName.ifEmpty { defaultApp.iconName },
                    accentColorHex = dynamicApp.accentColorHex.ifEmpty { defaultApp.accentColorHex }
                )
            } else {
                // An id that is not a default is added as is. Map insertion order puts it after
                // all the defaults.
                combinedMap[id] = dynamicApp
            }
        }
        
        // The id "wechat" is always dropped. Keywords are compared exactly as written against the
        // lowercased name and path. For example, a desktop item named "Apple Music" becomes "apple
        // music", contains the keyword "apple music", and so matches. A keyword with capital
        // letters could never match. The first matching desktop app wins.
        val finalUiaApps = combinedMap.values.filter { it.id != "wechat" }.map { uiaApp ->
            val matchedItem = desktopApps.find { item ->
                val itemName = item.name.lowercase()
                // The path is searched too, so an app whose display name differs can still match
                // through its install folder or executable name.
                val itemPath = item.path.lowercase()
                uiaApp.keywords.any { keyword ->
                    keyword.isNotEmpty() && (itemName.contains(keyword) || itemPath.contains(keyword))
                }
            }
            // A match always marks the app as installed and attaches the matched item, whatever
            // the registration says.
            if (matchedItem != null) {
                uiaApp.copy(
                    isInstalledOnPc = true,
                    desktopAppItem = matchedItem
                )
            } else {
                // With no match, the installed flag comes only from a runtime registration. A
                // default app's own isInstalledOnPc, even when merged, is not used here.
                val dynamicReg = dynamicRegisteredUiaApps[uiaApp.id]
                uiaApp.copy(
                    isInstalledOnPc = dynamicReg?.isInstalledOnPc == true,
                    desktopAppItem = null
                )
            }
        }
        
        _supportedUiaApps.value = finalUiaApps
        
        // The selection is looked up again by id in the new list so that its copy carries the
        // fresh installed flag and desktop item.
        val currentSelectedId = _selectedUiaApp.value?.id
        if (currentSelectedId != null) {
            _selectedUiaApp.value = finalUiaApps.find { it.id == currentSelectedId } ?: finalUiaApps.firstOrNull()
        } else {
            _selectedUiaApp.value = finalUiaApps.firstOrNull()
        }
    }

    // WGC 目标列表

    fun selectControlTarget(targetId: String) {
        // The id is published before the lookup, so an id found in neither list still becomes the
        // selection but sends no command to the PC.
        _selectedTargetId.value = targetId
        AppLogger.i("DisplayViewModel", "Selected control target: $targetId")
        
        // Displays are searched before windows. The two prefixes keep their ids from overlapping.
        val target = _displayTargets.value.firstOrNull { it.id == targetId } 
            ?: _windowTargets.value.firstOrNull { it.id == targetId }
        
        if (target != null) {
            when (target.type) {
                ControlTargetType.DISPLAY -> {
                    // When the target has no monitorIndex, the index is parsed from the id. For
                    // example, "display_2" gives 2. An id that cannot be parsed falls back to
                    // monitor 0.
                    val monitorIndex = target.monitorIndex ?: targetId.removePrefix("display_").toIntOrNull() ?: 0
                    demuxer.sendSelectWgcTarget("screen", null, monitorIndex)
                }
                ControlTargetType.WINDOW -> {
                    // When the target has no hwnd, it is parsed from the id, for example
                    // "win_4242" gives 4242. If neither works, the window selection is not sent.
                    val hwnd = target.hwnd ?: targetId.removePrefix("win_").toLongOrNull()
                    if (hwnd != null) {
                        demuxer.sendSelectWgcTarget("window", hwnd)
                    }
                }
            }
        }
    }

    /**
     * Counts as connected when the last known state is STREAMING or PAUSED, or the demuxer reports
     * a live connection. The same three-way test appears in selectTab, refreshDesktopApps and
     * launchDesktopApp. The return value only says whether the request was sent; the lists arrive
     * later through handleWgcListJson.
     */
    fun refreshControlTargets(): Boolean {
        val isConnected = _metrics.value.connectionState == StreamConnectionState.STREAMING || 
                          _metrics.value.connectionState == StreamConnectionState.PAUSED || 
                          demuxer.isConnected()
        
        if (!isConnected) {
            AppLogger.w("DisplayViewModel", "Cannot refresh control targets: Not connected to PC")
            // Clearing when offline stops the picker from offering targets left over from an
            // earlier session.
            clearControlTargets()
            return false
        }

        AppLogger.i("DisplayViewModel", "Requesting WGC list from PC")
        return demuxer.requestWgcList()
    }

    /**
     * Clears the selection as well as both lists. The ticker calls this on every tick while
     * disconnected.
     */
    fun clearControlTargets() {
        _displayTargets.value = emptyList()
        _windowTargets.value = emptyList()
        _selectedTargetId.value = ""
    }

    /**
     * Replaces both lists as given and leaves the selected id alone, even if it no longer appears
     * in either list.
     */
    fun updateControlTargets(displays: List<ControlTarget>, windows: List<ControlTarget>) {
        _displayTargets.value = displays
        _windowTargets.value = windows
    }

    /**
     * Always an application context. It is stored by initSettings and
     * checkAndStartNetworkDiscovery. Until then it is null, and every path that needs it is
     * skipped without error: starting the mic on USB open, restarting discovery, automatic prompt
     * dismissal and saving in toggleInputMode.
     */
    internal var appContext: android.content.Context? = null


    /**
     * Mirrors appSettings.inputMode. initSettings, setInputMode and toggleInputMode update both
     * together so they stay equal.
     */
    private val _inputMode = MutableStateFlow(InputInteractionMode.TOUCH)
    val inputMode = _inputMode.asStateFlow()

    // Declared before init, whose ticker start assigns it.
    private var tickerJob: Job? = null

    /**
     * The ticker starts from the constructor, but before its first 500 ms delay it reads only the
     * clock and the native frame counter. demuxer, latencyHistoryQueue and noFrameStartTimestampMs
     * are declared further down and are first read after that delay, when construction has
     * finished.
     */
    init {
        // 在 IO 线程中枚举硬件编解码器，防止阻塞 ViewModel 初始化或侧边栏
        viewModelScope.launch(Dispatchers.IO) {
            // Querying the codecs runs on an IO thread and the StateFlow is assigned from there.
            // The list stays empty until the query returns.
            _deviceCodecs.value = CodecCapabilityUtil.getSupportedCodecItems()
        }
        // 启动 500ms 核心指标与休眠看门狗协程
        startLifecycleMetricsTicker()
    }

    /**
     * Settings loaded here replace anything a setter may have published earlier. Input mode is
     * copied across so both flows agree from the start.
     */
    fun initSettings(context: android.content.Context) {
        appContext = context.applicationContext
        val loaded = SettingsStore.loadSettings(context)
        _appSettings.value = loaded
        _inputMode.value = loaded.inputMode
    }

    /**
     * Passing viewModelScope means an update check still running is cancelled when this ViewModel
     * is cleared.
     */
    fun checkUpdatesManual(context: android.content.Context, onComplete: (UpdateCheckStatus) -> Unit) {
        AppUpdateManager.checkForUpdates(context, viewModelScope, isManual = true, onComplete = onComplete)
    }

    /**
     * Only PC_APPS and UIA_APPS have side effects, and only while connected. The app list is
     * fetched only when it is empty, so returning to the tab does not fetch it again.
     */
    fun selectTab(tab: AppTab) {
        _currentTab.value = tab
        // 打开 PC 应用页面或 UIA 页面时，如果当前有连接且列表为空，触发刷新
        if (tab == AppTab.PC_APPS || tab == AppTab.UIA_APPS) {
            val isConnected = _metrics.value.connectionState == StreamConnectionState.STREAMING || 
                               _metrics.value.connectionState == StreamConnectionState.PAUSED || 
                               demuxer.isConnected()
            if (isConnected) {
                if (_allDesktopApps.value.isEmpty()) {
                    refreshDesktopApps()
                }
                
                // 进入 UIA 页面时，若当前应用尚无页面内容则立即请求
                if (tab == AppTab.UIA_APPS) {
                    // UIA_APPS also asks for a page, but only when the selected app, or
                    // "apple_music" when none is selected, has no cached page.
                    val currentApp = _selectedUiaApp.value?.id ?: "apple_music"
                    if (_uiaPagesByApp.value[currentApp] == null) {
                        refreshCurrentUiaPage()
                    }
                }
            }
        }
    }

    /**
     * Each boolean setter below follows the same steps: copy the current settings with one field
     * changed, publish the copy, then save it. The UI updates even if the save fails.
     */
    fun setDarkMode(context: android.content.Context, enabled: Boolean) {
        val updated = _appSettings.value.copy(isDarkMode = enabled)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)
    }

    fun setAnonymousStats(context: android.content.Context, enabled: Boolean) {
        val updated = _appSettings.value.copy(isAnonymousStatsEnabled = enabled)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)
    }

    fun setShowSystemStatusBar(context: android.content.Context, enabled: Boolean) {
        val updated = _appSettings.value.copy(showSystemStatusBar = enabled)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)
    }

    fun setAutoRotateScreen(context: android.content.Context, enabled: Boolean) {
        val updated = _appSettings.value.copy(autoRotateScreen = enabled)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)
    }

    /**
     * SYSTEM maps to an empty locale list, which makes AppCompat follow the device language again.
     * ZH and EN set a single language tag for the whole app.
     */
    fun setLanguage(context: android.content.Context, lang: AppLanguage) {
        val updated = _appSettings.value.copy(language = lang)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)

        val localeList = when (lang) {
            AppLanguage.SYSTEM -> LocaleListCompat.getEmptyLocaleList()
            AppLanguage.ZH -> LocaleListCompat.forLanguageTags("zh")
            AppLanguage.EN -> LocaleListCompat.forLanguageTags("en")
        }
        AppCompatDelegate.setApplicationLocales(localeList)
    }

    /**
     * Resetting the start of the idle period affects the sleep check only when the ticker is not
     * measuring from the demuxer's last frame, that is, when not connected or nothing has been
     * decoded. For example, after five idle minutes offline, lowering the timeout to 30 s would
     * otherwise make the next tick sleep at once.
     */
    fun setSleepTimeout(context: android.content.Context, timeout: ScreenSleepTimeout) {
        val updated = _appSettings.value.copy(sleepTimeout = timeout)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)

        // 变更后立刻重置计时器，防止立即进入休眠
        noFrameStartTimestampMs = SystemClock.elapsedRealtime()
        if (timeout == ScreenSleepTimeout.NEVER) {
            _isScreenSleeping.value = false
        }
    }

    /**
     * Turning it on starts recording only if the demuxer is connected right now. Otherwise
     * onAoaAccessoryOpened starts it later from the saved setting. Turning it off always stops the
     * recorder.
     */
    fun setMicForwardingEnabled(context: android.content.Context, enabled: Boolean) {
        val updated = _appSettings.value.copy(isMicForwardingEnabled = enabled)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)
        if (enabled) {
            if (demuxer.isConnected()) {
                micRecorder.start(context)
            }
        } else {
            micRecorder.stop()
        }
    }

    /**
     * The PC receives 1 for MOUSE and 0 for TOUCH. The command is sent even when nothing is
     * connected and its result is ignored. onConnectionStateChanged sends the mode again when
     * streaming resumes.
     */
    fun setInputMode(context: android.content.Context, mode: InputInteractionMode) {
        val updated = _appSettings.value.copy(inputMode = mode)
        _appSettings.value = updated
        _inputMode.value = mode
        SettingsStore.saveSettings(context, updated)
        // 立刻广播控制指令到电脑端
        demuxer.sendControlCommand(VideoFrameHeader.CMD_SET_INPUT_MODE, if (mode == InputInteractionMode.MOUSE) 1 else 0)
        AppLogger.i("DisplayViewModel", "Input mode set to: ${mode.name}")
    }

    /**
     * Does nothing while awake. Waking restarts the offline idle period so the ticker does not put
     * the screen straight back to sleep when it is measuring from that timestamp.
     */
    fun wakeUpScreen() {
        if (_isScreenSleeping.value) {
            _isScreenSleeping.value = false
            noFrameStartTimestampMs = SystemClock.elapsedRealtime()
            AppLogger.i("DisplayViewModel", "Screen awakened from sleep")
        }
    }

    /**
     * Runs only once. The flag is checked first, so repeated calls from the frame path do not save
     * again.
     */
    fun dismissDriverPrompt(context: android.content.Context) {
        if (!_appSettings.value.hasDismissedDriverPrompt) {
            val updated = _appSettings.value.copy(hasDismissedDriverPrompt = true)
            _appSettings.value = updated
            SettingsStore.saveSettings(context, updated)
            AppLogger.i("DisplayViewModel", "Driver prompt dismissed and persisted")
        }
    }

    // 统计指标及休眠看门狗主循环
    private fun startLifecycleMetricsTicker() {
        // Cancelling the previous job keeps a single loop running. Two loops would each write
        // _metrics and each poll the demuxer's window stats.
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            // The first interval is measured from these baselines, so the first reported FPS
            // covers only the frames rendered after the ticker started.
            var lastTsMs = SystemClock.elapsedRealtime()
            var lastFrames = NativeDecoder.getTotalRenderedFrames()

            while (isActive) {
                delay(500)
                val nowMs = SystemClock.elapsedRealtime()
                // Clamped to at least 0.1 s so the FPS division never divides by zero. A normal
                // tick gives about 0.5.
                val elapsedSec = ((nowMs - lastTsMs) / 1000f).coerceAtLeast(0.1f)

                // During a mock run only the timestamp moves forward, so the first real tick
                // afterwards does not average over the whole mock period.
                if (_isMockRunning.value) {
                    lastTsMs = nowMs
                    continue
                }

                val currentFrames = NativeDecoder.getTotalRenderedFrames()
                // The difference is clamped at 0 in case the native counter goes backwards. For
                // example, 30 new frames over 0.5 s gives 60 FPS.
                val fps = ((currentFrames - lastFrames).coerceAtLeast(0)) / elapsedSec

                // 采集系统负载及实时统计值
                if (fps > 1f) {
                    // Only a rate above 1 FPS is reported to the load monitor. Idle ticks leave
                    // the last reported rate in place.
                    SystemLoadMonitor.setStreamFps(fps)
                }
                val sysLoad = SystemLoadMonitor.sample()
                // Called once per tick with the measured interval. Because the ticker is the only
                // place it is called, the figures it returns line up with the 500 ms sampling.
                val stats = demuxer.snapshotAndResetWindow(elapsedSec)
                val w = NativeDecoder.getVideoWidth()
                val h = NativeDecoder.getVideoHeight()

                // 判定心跳与最近收帧状态
                val isHeartbeatAlive = demuxer.isHeartbeatAlive
                // Frames count as recent if the window stats say so or the last frame arrived less
                // than 3 s ago.
                val hasReceivedFramesWithinWindow = stats.hasReceivedFramesRecently || demuxer.getTimeSinceLastFrameMs() < 3000L

                // All four conditions must hold. A connected session that the user paused always
                // takes the inactive branch, even while frames still arrive.
                val isActiveStreaming = demuxer.isConnected() && isHeartbeatAlive && _isPlaying.value && (fps > 0 || hasReceivedFramesWithinWindow)

                if (isActiveStreaming) {
                    // 将当前延迟写入延迟历史队列，并始终维持长度为 25 的历史队列
                    if (stats.latencyMs > 0.1f) {
                        latencyHistoryQueue.addLast(stats.latencyMs)
                        while (latencyHistoryQueue.size > 25) {
                            latencyHistoryQueue.removeFirst()
                        }
                    }
                    // 始终基于当前维持的队列记录实时求取平均延迟平滑曲线
                    val calculatedAvg = if (latencyHistoryQueue.isNotEmpty()) {
                        latencyHistoryQueue.average().toFloat()
                    } else {
                        stats.latencyMs
                    }

                    // 即使画面静止无帧更新（FPS为0），只要最近 1.8 秒内收到过帧，就维持1.0的基准帧率，防止底部FPS显示为 0
                    val effectiveFps = when {
                        fps > 0f -> fps
                        demuxer.getTimeSinceLastFrameMs() < 1800L -> 1.0f
                        else -> 0f
                    }

                    // The rate is rounded by formatting with Locale.ROOT, so the decimal separator
                    // is always a dot. With a comma-decimal locale, toFloat would throw on a
                    // string such as "59,9". Latency and resolution keep their previous values
                    // when the new sample is 0.1 ms or less, or when the decoder reports a width
                    // or height of 0.
                    _metrics.value = _metrics.value.copy(
                        fps = "%.1f".format(Locale.ROOT, effectiveFps).toFloat(),
                        bitrateMbps = stats.bitrateMbps,
                        latencyMs = if (stats.latencyMs > 0.1f) stats.latencyMs else _metrics.value.latencyMs,
                        avgLatencyMs = calculatedAvg,
                        latencyHistory = latencyHistoryQueue.toList(),
                        packetLossPercent = stats.lossPercent,
                        codecFormat = stats.codecFormat,
                        resolutionWidth = if (w > 0) w else _metrics.value.resolutionWidth,
                        resolutionHeight = if (h > 0) h else _metrics.value.resolutionHeight,
                        totalFramesDecoded = currentFrames,
                        connectionState = StreamConnectionState.STREAMING,
                        cpuLoadPercent = sysLoad.cpuPercent,
                        gpuLoadPercent = sysLoad.gpuPercent,
                        codecLoadPercent = sysLoad.codecPercent
                    )
                } else {
                    // 根据真实连接/播放状态映射到更精准的状态：
                    // - PAUSED：用户主动暂停 / 连接中间抖动（已连接且至少拿到过一帧）
                    // - CONNECTING：刚开始连接还未拿到第一帧 / 重连中
                    // - DISCONNECTED：连接已关闭，或心跳丢失且曾收到过帧
                    val newState = when {
                        // The first true branch wins. A user who paused and then lost the
                        // heartbeat is shown as DISCONNECTED or CONNECTING, not PAUSED.
                        !demuxer.isConnected() -> StreamConnectionState.DISCONNECTED
                        !isHeartbeatAlive -> if (_metrics.value.totalFramesDecoded > 0L) StreamConnectionState.DISCONNECTED else StreamConnectionState.CONNECTING
                        !_isPlaying.value -> StreamConnectionState.PAUSED
                        _metrics.value.totalFramesDecoded > 0L -> StreamConnectionState.PAUSED
                        else -> StreamConnectionState.CONNECTING
                    }

                    // This runs on every tick while disconnected, so the target lists, app lists
                    // and UIA state are emptied again every 500 ms, along with the latency
                    // history.
                    if (newState == StreamConnectionState.DISCONNECTED) {
                        latencyHistoryQueue.clear()
                        clearControlTargets()
                        clearDesktopApps()
                    }

                    // Outside DISCONNECTED the decoded-frame total is kept. That is what lets
                    // later ticks choose PAUSED rather than CONNECTING, and a heartbeat loss
                    // become DISCONNECTED. Codec format and resolution are not reset here.
                    _metrics.value = _metrics.value.copy(
                        fps = 0f,
                        bitrateMbps = 0f,
                        latencyMs = 0f,
                        avgLatencyMs = 0f,
                        latencyHistory = if (newState == StreamConnectionState.DISCONNECTED) emptyList() else latencyHistoryQueue.toList(),
                        packetLossPercent = stats.lossPercent,
                        totalFramesDecoded = if (newState == StreamConnectionState.DISCONNECTED) 0L else _metrics.value.totalFramesDecoded,
                        connectionState = newState,
                        cpuLoadPercent = sysLoad.cpuPercent,
                        gpuLoadPercent = sysLoad.gpuPercent,
                        codecLoadPercent = 0f // 离线状态下重置硬编硬解占用百分比
                    )
                }

                // ============================================================
                // 检查休眠挂起闲置超时
                // ============================================================
                val timeoutSetting = _appSettings.value.sleepTimeout
                // Only a timeout other than NEVER can put the screen to sleep. NEVER actively
                // wakes it on every tick.
                if (timeoutSetting != ScreenSleepTimeout.NEVER) {
                    // The setting's seconds are turned into ms. For example, a 30-second setting
                    // gives 30000 ms.
                    val timeoutMs = timeoutSetting.seconds * 1000L
                    
                    // 已连接且解码过帧时，使用距最后一帧的时长；否则使用自计时起点以来的时长
                    val currentInactivityMs = if (demuxer.isConnected() && _metrics.value.totalFramesDecoded > 0) {
                        demuxer.getTimeSinceLastFrameMs()
                    } else {
                        SystemClock.elapsedRealtime() - noFrameStartTimestampMs
                    }
                    
                    // Only the change into sleep is logged. Once sleeping, later ticks leave the
                    // flag as it is.
                    if (currentInactivityMs >= timeoutMs && !_isScreenSleeping.value) {
                        _isScreenSleeping.value = true
                        AppLogger.i("DisplayViewModel", "No frame timeout reached (${timeoutSetting.seconds}s), entering screen sleep")
                    }
                } else {
                    if (_isScreenSleeping.value) {
                        _isScreenSleeping.value = false
                    }
                }

                // Both baselines move only at the end of a full tick, so the next FPS and
                // elapsed-time values cover just this interval.
                lastTsMs = nowMs
                lastFrames = currentFrames // 保持游标同步
            }
        }
    }

    /**
     * The frame path reads this reference to decide whether non-JPEG packets can be decoded. Null
     * or a surface that is no longer valid means they are dropped.
     */
    private var currentSurface: android.view.Surface? = null

    /**
     * The reference is stored before the native bind, so a frame that arrives at the same moment
     * sees the new surface.
     */
    fun onSurfaceAvailable(surface: android.view.Surface) {
        currentSurface = surface
        AppLogger.i("DisplayViewModel", "Surface available, bound to Native JNI")
        NativeDecoder.setSurface(surface)
    }

    /**
     * The reference is cleared before the native release so the frame path stops handing packets
     * to the decoder for this surface.
     */
    fun onSurfaceDestroyed() {
        currentSurface = null
        AppLogger.i("DisplayViewModel", "Surface destroyed, releasing Native JNI window")
        NativeDecoder.releaseSurface()
    }

    /**
     * JPEG frames have their own output surface. The frame path prefers it and falls back to the
     * main surface.
     */
    private var currentJpegSurface: android.view.Surface? = null

    /**
     * The JPEG surface is handled the same way as the main one: the reference is stored before the
     * native bind.
     */
    fun onJpegSurfaceAvailable(surface: android.view.Surface) {
        currentJpegSurface = surface
        AppLogger.i("DisplayViewModel", "JPEG Surface available, bound to Native JNI")
        NativeDecoder.setJpegSurface(surface)
    }

    /**
     * As with the main surface, the reference is cleared before the native release.
     */
    fun onJpegSurfaceDestroyed() {
        currentJpegSurface = null
        AppLogger.i("DisplayViewModel", "JPEG Surface destroyed, releasing Native JNI JPEG window")
        NativeDecoder.releaseJpegSurface()
    }

    // ================= 以下是 AOA 流式传输与 Demux 集成处理逻辑 ==================

    internal val audioPlayer = AoaAudioPlayer()
    /**
     * Each captured PCM frame is passed on to the demuxer. The lambda reads demuxer only when a
     * frame is captured, and recording starts only after construction, so demuxer being declared
     * below it causes no problem.
     */
    internal val micRecorder = AoaMicRecorder(onPcmFrameCaptured = { buffer, size, renderMode, channelType ->
        demuxer.sendMicAudioFrame(buffer, size, renderMode, channelType)
    })

    /**
     * All inbound traffic enters the app through these callbacks: video goes to
     * onLiveFrameReceived, audio to the player, and each JSON or binary message type to its
     * handler. The metrics callback is left empty on purpose.
     */
    internal val demuxer = AoaStreamDemuxer(
        onFrameReceived = { header, payload ->
            onLiveFrameReceived(header, payload)
        },
        onMetricsUpdated = { _ ->
            // 指标由 ticker 轮询 snapshotAndResetWindow 获取
        },
        onAudioFrameReceived = { _, payload ->
            if (_isPlaying.value) {
                // Audio that arrives while paused is dropped, not queued, so resuming does not
                // play a backlog.
                audioPlayer.writePcmData(payload)
            }
        }
    ).apply {
        // Browser tab state from the PC, parsed by handleBrowserStateJson.
        onBrowserStateReceived = { jsonStr ->
            handleBrowserStateJson(jsonStr)
        }
        // Lists of capture targets, parsed by handleWgcListJson.
        onWgcListReceived = { jsonStr ->
            handleWgcListJson(jsonStr)
        }
        // The desktop's stream source and sending flag.
        onStreamStateReceived = { jsonStr ->
            handleStreamStateJson(jsonStr)
        }
        // A reply to refreshDesktopApps.
        onAppListReceived = { jsonStr ->
            handleAppListJson(jsonStr)
        }
        // Binary icon bundles, which may arrive before or after the app list.
        onAppIconsReceived = { bytes ->
            handleAppIconsBundle(bytes)
        }
        onUiaPageReceived = { jsonStr ->
            viewModelScope.launch { applyUiaPageJson(jsonStr) }
        }
        // Any transport drop clears the PC-side lists. Only a Wi-Fi drop, and only when USB is not
        // active, starts the automatic reconnect.
        onDisconnected = { transportType ->
            clearControlTargets()
            clearDesktopApps()
            if (transportType == TransportType.WIFI_TCP && !isUsbActive) {
                // Wi-Fi 连接意外断开且没有 USB 时，自动尝试重连
                handleWifiDisconnectedAndAutoReconnect()
            }
        }
    }
    
    // 标志当前是否有 AOA 连接上线
    internal var isUsbActive = false
    /**
     * At most one TCP connect attempt runs. A new attempt or an AOA open cancels it.
     */
    private var wifiConnectJob: Job? = null
    /**
     * Set at the start of every attempt, whether or not it succeeds. The Wi-Fi reconnect falls
     * back to it.
     */
    private var lastConnectedHost: DiscoveredHost? = null
    /**
     * Created on the first discovery start and reused afterwards, so its listener and host list
     * live for the lifetime of this ViewModel.
     */
    private var bonjourManager: BonJourDiscoveryManager? = null

    // 保存最近 25 个采样点（每500ms一个点）的延迟历史，并计算延迟平滑平均
    private val latencyHistoryQueue = ArrayDeque<Float>()

    /**
     * 捕获 AOA 配件的 File Descriptor，并启动解流。
     */
    fun onAoaAccessoryOpened(pfd: android.os.ParcelFileDescriptor) {
        // The USB flag is set first. From this point startBonjourDiscovery,
        // connectToDiscoveredHost and the delayed Wi-Fi retry all refuse to act, and the pending
        // TCP job is cancelled.
        AppLogger.i("DisplayViewModel", "AOA accessory opened, stopping mock, starting stream decode")
        isUsbActive = true
        stopBonjourDiscovery() // USB 显式接入，停止 Bonjour 无线广播搜寻
        wifiConnectJob?.cancel()
        wifiConnectJob = null

        // 停止任何进行中的模拟测试
        stopMockSimulation()

        // 开启屏幕活跃保持，避免开始流化后立刻黑屏休眠
        noFrameStartTimestampMs = SystemClock.elapsedRealtime()
        // Sleep is cleared and playback set to playing before any frame arrives, so a session the
        // user had paused starts by playing.
        _isScreenSleeping.value = false
        _isPlaying.value = true

        // 初始状态更新
        _metrics.value = _metrics.value.copy(
            connectionState = StreamConnectionState.CONNECTING,
            totalFramesDecoded = 0,
            channelType = ChannelType.USB_AOA,
            channelLabel = "USB AOA",
            channelDetail = ""
        )

        // 开启 USB 音频播放通道与 Demuxer 解流
        audioPlayer.start()
        // The demuxer reads the accessory descriptor inside viewModelScope, so its work is
        // cancelled when this ViewModel is cleared. The metrics set just before show CONNECTING
        // until the ticker sees frames.
        demuxer.start(viewModelScope, pfd)

        // 启动麦克风流录制
        if (_appSettings.value.isMicForwardingEnabled) {
            // The mic starts only when the setting is on and an application context has been
            // stored.
            appContext?.let {
                micRecorder.start(it)
            }
        }
    }

    fun onAoaAccessoryClosed() {
        AppLogger.i("DisplayViewModel", "AOA accessory disconnected, closing pipeline")
        // Both parts of startBonjourDiscovery's USB check must be false by the last line. The flag
        // is cleared here and the demuxer is stopped further down, so the discovery restart at the
        // end is not blocked.
        isUsbActive = false
        clearControlTargets()
        clearDesktopApps()
        // Audio capture and playback stop before the native stream and the demuxer are shut down.
        micRecorder.stop()
        audioPlayer.stop()

        // 彻底停止与重置底层视频解码状态
        NativeDecoder.stopDirectAoaStream()
        demuxer.stop()
        NativeDecoder.flush()

        // 重置后台休眠倒计时起始点，防止因长时间未推帧而断开插入时直接瞬间切黑屏幕
        noFrameStartTimestampMs = SystemClock.elapsedRealtime()
        _isPlaying.value = true

        // Metrics are reset to a clean DISCONNECTED state. Scale mode, codec format and resolution
        // stay as they were.
        _metrics.value = _metrics.value.copy(
            fps = 0f,
            bitrateMbps = 0f,
            latencyMs = 0f,
            avgLatencyMs = 0f,
            totalFramesDecoded = 0,
            connectionState = StreamConnectionState.DISCONNECTED,
            channelType = ChannelType.NONE,
            channelLabel = "",
            channelDetail = ""
        )

        // 断开 USB 连接，立刻发起 Bonjour 局域网无线投屏自动寻找
        appContext?.let { startBonjourDiscovery(it) }
    }

    /**
     * A DISCONNECTED report while the demuxer still says it is connected only changes the state
     * label. A real disconnect also clears the channel details and, without USB, restarts
     * discovery. STREAMING sends the input mode again and may fetch apps. The ticker rewrites
     * connectionState every 500 ms, so these values last only until the next tick.
     */
    fun onConnectionStateChanged(state: StreamConnectionState) {
        if (state == StreamConnectionState.DISCONNECTED) {
            clearControlTargets()
            clearDesktopApps()
            val isConnected = demuxer.isConnected()
            if (!isConnected) {
                _metrics.value = _metrics.value.copy(
                    connectionState = state,
                    channelType = ChannelType.NONE,
                    channelLabel = "",
                    channelDetail = ""
                )
                if (!isUsbActive) {
                    appContext?.let { startBonjourDiscovery(it) }
                }
            } else {
                _metrics.value = _metrics.value.copy(connectionState = state)
            }
        } else {
            _metrics.value = _metrics.value.copy(connectionState = state)
            if (state == StreamConnectionState.STREAMING) {
                // 重新上线时，同步在线输入模式
                demuxer.sendControlCommand(VideoFrameHeader.CMD_SET_INPUT_MODE, if (_inputMode.value == InputInteractionMode.MOUSE) 1 else 0)
                // 连接成功并进入 PC 应用面板时，主动拉取应用列表
                if (_currentTab.value == AppTab.PC_APPS && _allDesktopApps.value.isEmpty()) {
                    refreshDesktopApps()
                }
            }
        }
    }

    // ================= 以下是 Bonjour 发现、连接降级、优先级管理集成 ==================

    fun checkAndStartNetworkDiscovery(context: android.content.Context, isUsbAttached: Boolean) {
        // Discovery starts only when USB is neither attached nor active and there is no live
        // connection. In every other case it is stopped.
        appContext = context.applicationContext
        if (!isUsbAttached && !isUsbActive && !demuxer.isConnected()) {
            startBonjourDiscovery(context)
        } else {
            AppLogger.i("DisplayViewModel", "USB AOA is active/attached, skipping Bonjour discovery")
            stopBonjourDiscovery()
        }
    }

    fun startBonjourDiscovery(context: android.content.Context) {
        // 核心优先级原则：如果当前 USB AOA 线已处于接入或成功连接状态，必须立即关闭并抑制无线局域网发现，防止资源冲突
        if (isUsbActive || (demuxer.isConnected() && demuxer.transportType == TransportType.USB_AOA)) {
            AppLogger.i("DisplayViewModel", "USB has higher priority, suppressing Bonjour start")
            return
        }
        val appCtx = context.applicationContext
        // The listener is created once. Its callbacks check the USB and connection state when each
        // event arrives, not at registration.
        if (bonjourManager == null) {
            bonjourManager = BonJourDiscoveryManager(appCtx, object : BonJourDiscoveryManager.DiscoveryListener {
                override fun onHostFound(host: DiscoveredHost) {
                    // Hosts with the same name are removed first, so a host found again replaces
                    // its old entry and moves to the end of the list.
                    val list = _discoveredHosts.value.toMutableList()
                    // 防止重复发现
                    list.removeAll { it.name == host.name }
                    list.add(host)
                    _discoveredHosts.value = list
                    AppLogger.i("DisplayViewModel", "Bonjour discovered host: ${host.name} (${host.hostAddress}:${host.port})")

                    // 如果尚未有连接，并且没有活跃的 USB，直接后台全自动拉起连接！
                    // 如果用户在设置中指定了 manualHostIp，则只连接该 IP；否则连接新发现的主机
                    if (!isUsbActive && !demuxer.isConnected() && _metrics.value.connectionState == StreamConnectionState.DISCONNECTED) {
                        val manualIp = _appSettings.value.manualHostIp.trim()
                        if (manualIp.isEmpty() || host.hostAddress == manualIp) {
                            connectToDiscoveredHost(host)
                        }
                    }
                }

                // A lost host is removed by name. Any connection that is already open is left
                // alone.
                override fun onHostLost(hostName: String) {
                    val list = _discoveredHosts.value.toMutableList()
                    list.removeAll { it.name == hostName }
                    _discoveredHosts.value = list
                    AppLogger.i("DisplayViewModel", "Bonjour host lost: $hostName")
                }

                override fun onDiscoveryStarted() {
                    AppLogger.d("DisplayViewModel", "Bonjour discovery running in background")
                }

                override fun onDiscoveryStopped() {
                    AppLogger.d("DisplayViewModel", "Bonjour discovery stopped")
                }

                override fun onError(message: String) {
                    AppLogger.w("DisplayViewModel", "Bonjour discovery error: $message")
                }
            })
        }
        // Runs on every call. How repeated starts are handled is left to the manager.
        bonjourManager?.startDiscovery()

        // 兜底连接机制：如果用户配置了手动指定 IP，而 Bonjour 发现列表中没有该主机（如：跨网段、AP 隔离或路由器过滤了 mDNS）
        // 我们直接在启动发现服务后立即下发手动目标直连尝试！
        val manualIp = _appSettings.value.manualHostIp.trim()
        if (manualIp.isNotEmpty() && !isUsbActive && !demuxer.isConnected() && _metrics.value.connectionState == StreamConnectionState.DISCONNECTED) {
            val existingHost = _discoveredHosts.value.find { it.hostAddress == manualIp }
            // The built host uses the IP as its name and the saved port. A port outside 1..65535,
            // for example 0, is replaced by 24060.
            val targetHost = existingHost ?: DiscoveredHost(
                name = manualIp,
                serviceType = BonJourDiscoveryManager.SERVICE_TYPE,
                hostAddress = manualIp,
                port = _appSettings.value.manualHostPort.takeIf { it in 1..65535 } ?: 24060
            )
            connectToDiscoveredHost(targetHost)
        }
    }

    /**
     * Stopping does not clear the discovered host list.
     */
    fun stopBonjourDiscovery() {
        bonjourManager?.stopDiscovery()
    }

    /**
     * Resets the session to DISCONNECTED, restarts discovery, and schedules one delayed attempt at
     * a chosen host. Restarting discovery can also connect on its own through onHostFound, which
     * is why the delayed attempt checks the connection again.
     */
    private fun handleWifiDisconnectedAndAutoReconnect() {
        AppLogger.w("DisplayViewModel", "Auto-reconnect...")
        
        // 清理目标与音频通道
        clearControlTargets()
        clearDesktopApps()
        micRecorder.stop()
        audioPlayer.stop()

        _metrics.value = _metrics.value.copy(
            fps = 0f,
            bitrateMbps = 0f,
            latencyMs = 0f,
            connectionState = StreamConnectionState.DISCONNECTED,
            channelType = ChannelType.NONE,
            channelLabel = "",
            channelDetail = ""
        )
        appContext?.let {
            // 强制重启发现（Stop & Start）
            stopBonjourDiscovery()
            startBonjourDiscovery(it)
        }

        // 如果用户配置了手动 IP，但没有 Bonjour 结果，则自动重连到该 IP
        val manualIp = _appSettings.value.manualHostIp.trim()
        // With a manual IP, the host is chosen in this order: a discovered host with that address,
        // the last host if it has that address, or a new host built from the IP. Without one: the
        // last host, then the first discovered host. A null result means no delayed attempt.
        val targetHost = if (manualIp.isNotEmpty()) {
            _discoveredHosts.value.find { it.hostAddress == manualIp }
                ?: lastConnectedHost?.takeIf { it.hostAddress == manualIp }
                ?: DiscoveredHost(
                    name = manualIp,
                    serviceType = BonJourDiscoveryManager.SERVICE_TYPE,
                    hostAddress = manualIp,
                    port = _appSettings.value.manualHostPort.takeIf { it in 1..65535 } ?: 24060
                )
        } else {
            lastConnectedHost ?: _discoveredHosts.value.firstOrNull()
        }

        if (targetHost != null && !isUsbActive) {
            // Waits 1.5 s and then checks USB and the connection again, so the attempt is skipped
            // if USB was plugged in or discovery already connected.
            viewModelScope.launch(Dispatchers.IO) {
                // 延迟 1.5 秒后再尝试重连
                delay(1500L)
                if (!isUsbActive && !demuxer.isConnected()) {
                    connectToDiscoveredHost(targetHost)
                }
            }
        }
    }

    /**
     * 选择手动主机 IP 并保存到设置，立即尝试该 IP 连接
     */
    fun selectManualHost(context: android.content.Context, ip: String, port: Int = 24060, hostName: String = "") {
        // For example, a port of 70000 is saved as 24060. The host is saved even while USB is
        // active, but in that case no connection is made.
        val trimmedIp = ip.trim()
        val validPort = if (port in 1..65535) port else 24060
        val updated = _appSettings.value.copy(manualHostIp = trimmedIp, manualHostPort = validPort)
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)

        if (isUsbActive) {
            AppLogger.i("DisplayViewModel", "Saved manual host $trimmedIp:$validPort (USB AOA active)")
            return
        }

        // Without a host name, the IP is used as the label, which appears in the channel label
        // after connecting.
        val actualName = hostName.ifEmpty { trimmedIp }
        val targetHost = DiscoveredHost(
            name = actualName,
            serviceType = BonJourDiscoveryManager.SERVICE_TYPE,
            hostAddress = trimmedIp,
            port = validPort
        )

        // 如果当前已有连接，先断开再切换连接
        if (demuxer.isConnected()) {
            demuxer.stop()
        }

        connectToDiscoveredHost(targetHost)
    }

    /**
     * 清除手动主机 IP，恢复 Bonjour 自动连接第一主机
     */
    fun clearManualHost(context: android.content.Context) {
        // Only the IP is cleared and the saved port stays. Without USB, this connects to the first
        // discovered host, or restarts discovery when none has been found.
        val updated = _appSettings.value.copy(manualHostIp = "")
        _appSettings.value = updated
        SettingsStore.saveSettings(context, updated)

        if (!isUsbActive) {
            val targetHost = _discoveredHosts.value.firstOrNull()
            if (targetHost != null) {
                if (demuxer.isConnected()) {
                    demuxer.stop()
                }
                connectToDiscoveredHost(targetHost)
            } else {
                startBonjourDiscovery(context)
            }
        }
    }

    /**
     * 成功拿到 IP 后，全自动在后台建立 TCP 投屏连接
     */
    fun connectToDiscoveredHost(host: DiscoveredHost) {
        // USB has priority here too. Recording the host and cancelling the previous job keeps only
        // the newest attempt alive.
        if (isUsbActive) {
            AppLogger.i("DisplayViewModel", "Cannot connect via TCP: USB AOA has priority")
            return
        }
        lastConnectedHost = host // 记录当前正在或成功连接的 Host 备用降级自动重试
        wifiConnectJob?.cancel()
        wifiConnectJob = viewModelScope.launch(Dispatchers.IO) {

                // 拉起音频播放并建立 TCP 连接管道 (ConnectOverTcp.kt; on failure it restarts discovery)
                connectOverTcp(host)
                // CONNECTING is set only once the demuxer's transport is Wi-Fi, so a failed
                // attempt leaves the metrics as they were.
                if (demuxer.transportType != TransportType.WIFI_TCP) return@launch
                _metrics.value = _metrics.value.copy(
                    connectionState = StreamConnectionState.CONNECTING,
                    totalFramesDecoded = 0,
                    channelLabel = "Wi-Fi LAN (${host.name})"
                )
        }
    }

    /** 切换播放/暂停状态 */
    fun togglePlayPause() {
        // The local flag flips before the command is sent and is not rolled back if the send
        // fails. Going from playing to paused sends CMD_PAUSE.
        val current = _isPlaying.value
        _isPlaying.value = !current
        val cmdType = if (!current) VideoFrameHeader.CMD_PLAY else VideoFrameHeader.CMD_PAUSE
        val success = demuxer.sendControlCommand(cmdType)
        AppLogger.i("DisplayViewModel", "Playback control: switched to ${if (!current) "PLAY" else "PAUSE"} (result: $success)")
    }

    /** 快退指定秒数 */
    fun seekBackward(seconds: Int = 5) {
        // The seconds go as the command's argument. The default is 5.
        val success = demuxer.sendControlCommand(VideoFrameHeader.CMD_SEEK_BACKWARD, seconds)
        AppLogger.i("DisplayViewModel", "Playback control: seek backward ${seconds}s (result: $success)")
    }

    /** 快进指定秒数 */
    fun seekForward(seconds: Int = 5) {
        val success = demuxer.sendControlCommand(VideoFrameHeader.CMD_SEEK_FORWARD, seconds)
        AppLogger.i("DisplayViewModel", "Playback control: seek forward ${seconds}s (result: $success)")
    }

    /** 切换当前交互模式：TOUCH <-> MOUSE */
    fun toggleInputMode() {
        // Cycles between the two modes. The mode is saved only when an application context is
        // stored, and the PC gets the same 1/0 value as in setInputMode.
        val newMode = if (_inputMode.value == InputInteractionMode.TOUCH) {
            InputInteractionMode.MOUSE
        } else {
            InputInteractionMode.TOUCH
        }
        _inputMode.value = newMode
        
        // 随之持久化
        val updated = _appSettings.value.copy(inputMode = newMode)
        _appSettings.value = updated
        appContext?.let { SettingsStore.saveSettings(it, updated) }

        // 广播控制指令到电脑端
        demuxer.sendControlCommand(VideoFrameHeader.CMD_SET_INPUT_MODE, if (newMode == InputInteractionMode.MOUSE) 1 else 0)

        AppLogger.i("DisplayViewModel", "Input mode switched to: ${newMode.name}")
    }

    /**
     * 统一发送触屏/鼠标触控指令事件到电脑端。
     */
    fun sendTouchEvent(action: Int, pointerId: Int, normX: Float, normY: Float, pressure: Float = 1.0f, flags: Int = 0): Boolean {
        // A flags value of 0 means the flag is chosen from the current input mode, so a caller
        // cannot send 0 flags on purpose. Any non-zero value is passed through unchanged.
        val actualFlags = if (flags != 0) flags else {
            if (_inputMode.value == InputInteractionMode.MOUSE) VideoFrameHeader.TOUCH_FLAG_MOUSE else VideoFrameHeader.TOUCH_FLAG_TOUCH
        }
        return demuxer.sendTouchEvent(action, pointerId, normX, normY, pressure, actualFlags)
    }

    /** 在电脑端执行浏览器后退 */
    fun sendNavBack(): Boolean {
        AppLogger.i("DisplayViewModel", "Triggering NavBack to PC CEF")
        // Browser navigation travels over the touch channel with a special action code. The
        // pointer id and coordinates are sent exactly as given here.
        return sendTouchEvent(action = VideoFrameHeader.TOUCH_ACTION_NAV_BACK, 0, 0f, 0f)
    }

    /** 在电脑端执行浏览器前进 */
    fun sendNavForward(): Boolean {
        AppLogger.i("DisplayViewModel", "Triggering NavForward to PC CEF")
        // Sent the same way as back, with different fixed coordinates.
        return sendTouchEvent(action = VideoFrameHeader.TOUCH_ACTION_NAV_FORWARD, 0, 1f, 0f)
    }

    /** 在电脑端刷新当前网页 */
    fun sendNavReload(): Boolean {
        AppLogger.i("DisplayViewModel", "Triggering NavReload to PC CEF")
        // Sent on the same touch channel.
        return sendTouchEvent(action = VideoFrameHeader.TOUCH_ACTION_NAV_RELOAD, 0, 0.5f, 0.5f)
    }

    /**
     * 在电脑端切换指定浏览器标签页
     */
    fun switchBrowserTab(tabId: Int): Boolean {
        AppLogger.i("DisplayViewModel", "Switching browser tab to: $tabId")
        // The tab id is carried in the pointer-id slot of the touch event.
        return sendTouchEvent(action = VideoFrameHeader.TOUCH_ACTION_TAB_SWITCH, tabId, 0f, 0f)
    }

    /**
     * 在电脑端关闭指定浏览器标签页
     */
    fun closeBrowserTab(tabId: Int): Boolean {
        AppLogger.i("DisplayViewModel", "Closing browser tab: $tabId")
        // The tab id is carried in the pointer-id slot.
        return sendTouchEvent(action = VideoFrameHeader.TOUCH_ACTION_TAB_CLOSE, tabId, 0f, 0f)
    }

    /**
     * 在电脑端新建一个浏览器标签页
     */
    fun createNewBrowserTab(): Boolean {
        AppLogger.i("DisplayViewModel", "Creating new browser tab")
        // Only the action code matters here. Pointer id and coordinates are zero.
        return sendTouchEvent(action = VideoFrameHeader.TOUCH_ACTION_TAB_NEW, 0, 0f, 0f)
    }

    /**
     * 前往指定 URL
     */
    fun loadBrowserUrl(url: String): Boolean {
        // A blank input returns false and nothing is sent.
        val cleanUrl = url.trim()
        if (cleanUrl.isEmpty()) return false
        
        // 简单处理常用协议补齐
        val targetUrl = if (cleanUrl.startsWith("http://", ignoreCase = true) ||
                           cleanUrl.startsWith("https://", ignoreCase = true) ||
                           cleanUrl.startsWith("chrome://", ignoreCase = true) ||
                           cleanUrl.startsWith("about:", ignoreCase = true)) {
            cleanUrl
        } else {
            "https://$cleanUrl"
        }
        
        val json = JSONObject().apply {
            put("action", "loadUrl")
            put("url", targetUrl)
        }
        AppLogger.i("DisplayViewModel", "Navigating to URL: $targetUrl")
        // Sent as a JSON command with action "loadUrl". The result is the demuxer's send result.
        return demuxer.sendBrowserControl(json.toString())
    }

    private val _discoveredHosts = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    val discoveredHosts = _discoveredHosts.asStateFlow()

    /**
     * Replaces the whole browser state from one message. Missing keys fall back to defaults, and a
     * missing tabs array gives an empty tab list. If any tab entry is not an object, the whole
     * message is dropped and logged, and the previous state stays.
     */
    private fun handleBrowserStateJson(jsonStr: String) {
        try {
            val json = JSONObject(jsonStr)
            val source = json.optString("source", "default")
            val activeId = json.optInt("activeId", -1)
            val canGoBack = json.optBoolean("canGoBack", false)
            val canGoForward = json.optBoolean("canGoForward", false)
            val isLoading = json.optBoolean("isLoading", false)
            val tabsArray = json.optJSONArray("tabs")

            val tabsList = mutableListOf<BrowserTabItem>()
            if (tabsArray != null) {
                for (i in 0 until tabsArray.length()) {
                    val tabObj = tabsArray.getJSONObject(i)
                    tabsList.add(
                        BrowserTabItem(
                            id = tabObj.optInt("id", -1),
                            title = tabObj.optString("title", "新标签页"),
                            url = tabObj.optString("url", ""),
                            isLoading = tabObj.optBoolean("isLoading", false)
                        )
                    )
                }
            }

            // The stream source is updated together with the browser state, so both flows report
            // the same source.
            _streamSource.value = source
            _browserState.value = BrowserState(
                source = source,
                activeId = activeId,
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                isLoading = isLoading,
                tabs = tabsList
            )
            AppLogger.i("DisplayViewModel", "Browser state updated: activeId=$activeId, tabsCount=${tabsList.size}")
        } catch (e: Exception) {
            AppLogger.w("DisplayViewModel", "Failed to parse browser state JSON: ${e.message}")
        }
    }

    // ================= WGC 采集目标 (Display & Window) 列表同步 =================

    private fun handleWgcListJson(jsonStr: String) {
        try {
            val json = JSONObject(jsonStr)
            val currentMode = json.optString("currentMode", "")
            val currentHwnd = json.optLong("currentHwnd", 0L)
            val currentMonitorIndex = json.optInt("currentMonitorIndex", 0)

            val monitorsArray = json.optJSONArray("monitors")
            val parsedDisplays = mutableListOf<ControlTarget>()
            if (monitorsArray != null) {
                for (i in 0 until monitorsArray.length()) {
                    val m = monitorsArray.getJSONObject(i)
                    // The array position is used when a monitor has no index, so unlabelled
                    // monitors still get distinct ids.
                    val index = m.optInt("index", i)
                    val name = m.optString("name", "Display $index")
                    val isPrimary = m.optBoolean("isPrimary", false)
                    val width = m.optInt("width", 0)
                    val height = m.optInt("height", 0)

                    parsedDisplays.add(
                        ControlTarget(
                            id = "display_$index",
                            title = if (isPrimary) "$name (Primary)" else name,
                            type = ControlTargetType.DISPLAY,
                            subtitle = if (isPrimary) "Main Screen" else "Secondary Screen",
                            resolution = if (width > 0 && height > 0) "$width × $height" else "",
                            monitorIndex = index,
                            isPrimary = isPrimary
                        )
                    )
                }
            }

            val windowsArray = json.optJSONArray("windows")
            val parsedWindows = mutableListOf<ControlTarget>()
            if (windowsArray != null) {
                for (i in 0 until windowsArray.length()) {
                    val w = windowsArray.getJSONObject(i)
                    val hwnd = w.optLong("hwnd", 0L)
                    val title = w.optString("title", "")
                    val processName = w.optString("processName", "")
                    val width = w.optInt("width", 0)
                    val height = w.optInt("height", 0)
                    val isMinimized = w.optBoolean("isMinimized", false)

                    // The process name becomes the title and the window title the subtitle. Each
                    // falls back to the other when blank.
                    parsedWindows.add(
                        ControlTarget(
                            id = "win_$hwnd",
                            title = if (processName.isNotBlank()) processName else title,
                            type = ControlTargetType.WINDOW,
                            subtitle = if (title.isNotBlank()) title else processName,
                            resolution = if (width > 0 && height > 0) "$width × $height" else "",
                            hwnd = hwnd,
                            processName = processName,
                            isMinimized = isMinimized
                        )
                    )
                }
            }

            // Guarded on the arrays themselves, not on the parsed lists, so that a message
            // carrying only one kind leaves the other list alone.
            if (monitorsArray != null) {
                _displayTargets.value = parsedDisplays
            }
            if (windowsArray != null) {
                _windowTargets.value = parsedWindows
            }

            // 同步当前选中状态
            if (currentMode == "window" && currentHwnd != 0L) {
                _selectedTargetId.value = "win_$currentHwnd"
            } else if (currentMode == "screen") {
                _selectedTargetId.value = "display_$currentMonitorIndex"
            }

            AppLogger.i("DisplayViewModel", "WGC list updated: ${parsedDisplays.size} monitors, ${parsedWindows.size} windows, selected: ${_selectedTargetId.value}")
        } catch (e: Exception) {
            AppLogger.w("DisplayViewModel", "Failed to parse WGC list JSON: ${e.message}")
        }
    }

    /**
     * Reads the source from "source", or from "streamSource" when "source" is missing. An empty
     * value leaves the current source. The playing flag changes only when "isSending" is present,
     * and that flag also controls audio and the ticker's streaming branch.
     */
    private fun handleStreamStateJson(jsonStr: String) {
        try {
            val json = JSONObject(jsonStr)
            val source = json.optString("source", json.optString("streamSource", ""))
            if (source.isNotEmpty()) {
                _streamSource.value = source
                AppLogger.i("DisplayViewModel", "Stream source updated from desktop: $source")
            }
            if (json.has("isSending")) {
                val isSending = json.optBoolean("isSending", true)
                _isPlaying.value = isSending
                AppLogger.i("DisplayViewModel", "Stream sending state updated from desktop: $isSending")
            }
        } catch (e: Exception) {
            AppLogger.w("DisplayViewModel", "Failed to parse stream state JSON: ${e.message}")
        }
    }

    // ================= Desktop Apps 软件列表与启动 =================

    fun setDesktopAppSearchQuery(query: String) {
        // Filtering runs on every change, not with a delay.
        _desktopAppSearchQuery.value = query
        applyAppSearchFilter(query)
    }

    private fun applyAppSearchFilter(query: String) {
        // A case-insensitive substring match on name or path. For example, "  Code " becomes
        // "code". A blank query gives an empty result, not the full list.
        val q = query.trim().lowercase()
        if (q.isEmpty()) {
            _filteredDesktopApps.value = emptyList()
        } else {
            val filtered = _allDesktopApps.value.filter { app ->
                app.name.lowercase().contains(q) || app.path.lowercase().contains(q)
            }
            _filteredDesktopApps.value = filtered
        }
    }

    /** 触发请求 PC 应用软件列表 */
    fun refreshDesktopApps(): Boolean {
        // Uses the same connected test as refreshControlTargets. A refresh while offline empties
        // everything, including the UIA state, and returns false.
        val isConnected = _metrics.value.connectionState == StreamConnectionState.STREAMING || 
                           _metrics.value.connectionState == StreamConnectionState.PAUSED || 
                           demuxer.isConnected()
        
        if (!isConnected) {
            AppLogger.w("DisplayViewModel", "Cannot refresh desktop apps: Not connected to PC")
            clearDesktopApps()
            return false
        }

        _isAppsLoading.value = true
        
        // 设置 8 秒超时，防止一直处于加载状态
        appLoadingTimeoutJob?.cancel()
        // The timeout only clears the spinner. A reply that arrives later is still applied by
        // handleAppListJson.
        appLoadingTimeoutJob = viewModelScope.launch {
            delay(8000)
            if (_isAppsLoading.value) {
                AppLogger.w("DisplayViewModel", "Desktop apps sync timed out after 8s")
                _isAppsLoading.value = false
            }
        }

        AppLogger.i("DisplayViewModel", "Requesting desktop apps list from PC")
        val sent = demuxer.requestAppList()
        // A failed send clears the spinner and its timeout at once.
        if (!sent) {
            _isAppsLoading.value = false
            appLoadingTimeoutJob?.cancel()
        }
        return sent
    }

    /**
     * Besides the app lists and the search query, this empties the icon cache, the frequent ids,
     * the runtime UIA registrations and the cached UIA pages. It then rebuilds the supported list
     * with no desktop apps, which leaves only the defaults, none of them marked installed.
     */
    fun clearDesktopApps() {
        appLoadingTimeoutJob?.cancel()
        appLoadingTimeoutJob = null
        _isAppsLoading.value = false
        _allDesktopApps.value = emptyList()
        _frequentDesktopApps.value = emptyList()
        _installedDesktopApps.value = emptyList()
        _systemDesktopApps.value = emptyList()
        _filteredDesktopApps.value = emptyList()
        _desktopAppSearchQuery.value = ""
        appIconMap.clear()
        cachedFrequentIds = emptyList()
        dynamicRegisteredUiaApps.clear()
        _uiaPagesByApp.value = emptyMap()
        _currentUiaPage.value = null
        updateSupportedUiaApps(emptyList())
    }

    /** 立即向电脑端发送启动指定应用指令 */
    fun launchDesktopApp(app: DesktopAppItem): Boolean {
        // The check is the same as for refreshes, but being offline only returns false and clears
        // nothing.
        val isConnected = _metrics.value.connectionState == StreamConnectionState.STREAMING || 
                           _metrics.value.connectionState == StreamConnectionState.PAUSED || 
                           demuxer.isConnected()
        
        if (!isConnected) {
            AppLogger.w("DisplayViewModel", "Cannot launch desktop app: Not connected to PC")
            return false
        }

        AppLogger.i("DisplayViewModel", "Sending launch command for ${app.name} (${app.id})")
        // The app's id is what goes to the PC, not its name or path.
        return demuxer.sendLaunchApp(app.id)
    }

    private fun handleAppListJson(jsonStr: String) {
        // The timeout is cancelled first, so even a reply that cannot be parsed stops it. The
        // catch block clears the spinner as well.
        appLoadingTimeoutJob?.cancel()
        appLoadingTimeoutJob = null

        try {
            val json = JSONObject(jsonStr)
            
            // 解析常用 ID 列表
            val freqIds = mutableListOf<String>()
            val freqArray = json.optJSONArray("frequentIds")
            if (freqArray != null) {
                for (i in 0 until freqArray.length()) {
                    freqIds.add(freqArray.optString(i))
                }
            }
            // Stored before the apps are parsed so that later icon bundles group apps with these
            // ids.
            cachedFrequentIds = freqIds

            // 解析全量应用列表
            val appsArray = json.optJSONArray("apps")
            val parsedApps = mutableListOf<DesktopAppItem>()
            if (appsArray != null) {
                for (i in 0 until appsArray.length()) {
                    val obj = appsArray.getJSONObject(i)
                    val id = obj.optString("id")
                    val name = obj.optString("name")
                    val path = obj.optString("path")
                    val isUwp = obj.optBoolean("isUwp", false)
                    val isSystem = obj.optBoolean("isSystem", false)
                    val score = obj.optInt("score", 0)

                    // Icons decoded before this list arrived are attached straight away.
                    val cachedBitmap = appIconMap[id]

                    parsedApps.add(
                        DesktopAppItem(
                            id = id,
                            name = name,
                            path = path,
                            isUwp = isUwp,
                            isSystem = isSystem,
                            score = score,
                            icon = cachedBitmap
                        )
                    )
                }
            }

            // The order matters: the full list comes first, then the groups and UIA matching built
            // from it, then the search result recomputed against it, and last the spinner is
            // cleared.
            _allDesktopApps.value = parsedApps
            categorizeDesktopApps(parsedApps, freqIds)
            updateSupportedUiaApps(parsedApps)

            // 同步刷新搜索状态
            applyAppSearchFilter(_desktopAppSearchQuery.value)

            _isAppsLoading.value = false
            AppLogger.i("DisplayViewModel", "Received ${parsedApps.size} desktop apps from PC")
        } catch (e: Exception) {
            _isAppsLoading.value = false
            AppLogger.w("DisplayViewModel", "Failed to parse app list JSON: ${e.message}")
        }
    }

    /**
     * Builds the frequent, installed and system groups from one list. Installed and system are
     * sorted by name with String's natural order, so capital letters come before lowercase.
     */
    private fun categorizeDesktopApps(
        allApps: List<DesktopAppItem>,
        freqIds: List<String>
    ) {
        val appMapById = allApps.associateBy { it.id }

        // 1. 常用应用列表
        val freqApps = mutableListOf<DesktopAppItem>()
        // With ids from the PC, the frequent list follows their order and skips unknown ids. If
        // none of the ids match, the list is empty and there is no fallback.
        if (freqIds.isNotEmpty()) {
            for (id in freqIds) {
                val app = appMapById[id]
                if (app != null) {
                    freqApps.add(app)
                }
            }
        } else {
            // 计算默认常用分数：优先取排好序的前 16 个高排分应用软件
            val defaultFreq = allApps
                .filter { !it.isSystem && it.score > 0 }
                .sortedByDescending { it.score }
                .take(16)
            // Without ids, the fallback keeps only non-system apps with a positive score, highest
            // first, at most 16.
            freqApps.addAll(defaultFreq)
        }

        // 2. 已安装应用列表 (非底层/系统)
        val installed = allApps.filter { !it.isSystem }.sortedBy { it.name }

        // 3. 系统软件列表
        val system = allApps.filter { it.isSystem }.sortedBy { it.name }

        _frequentDesktopApps.value = freqApps
        _installedDesktopApps.value = installed
        _systemDesktopApps.value = system
    }

    /** 解析并合并二进制流下发的应用图标 */
    private fun handleAppIconsBundle(bytes: ByteArray) {
        // The bundle layout, read big-endian: a 4-byte count, then for each entry a 4-byte id, a
        // 4-byte length and that many image bytes. A buffer shorter than the count field is
        // ignored.
        if (bytes.size < 4) return
        try {
            val b = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.BIG_ENDIAN)
            val count = b.int
            var successCount = 0

            for (i in 0 until count) {
                // Reading stops at the first entry that is cut short or has a length of zero or
                // less. Entries already decoded are kept.
                if (b.remaining() < 8) break
                val entryId = b.int
                val dataLen = b.int

                if (dataLen <= 0 || b.remaining() < dataLen) break

                val pngBytes = ByteArray(dataLen)
                b.get(pngBytes)

                // An entry that cannot be decoded is skipped and parsing continues, so the logged
                // success count can be lower than the count in the header.
                val bitmap = android.graphics.BitmapFactory.decodeByteArray(pngBytes, 0, dataLen)
                if (bitmap != null) {
                    // The key is the decimal text of the entry id, so id 42 becomes "42". An icon
                    // attaches only to an app whose id is exactly that text.
                    appIconMap[entryId.toString()] = bitmap
                    successCount++
                }
            }

            AppLogger.i("DisplayViewModel", "Decoded $successCount / $count app icons from binary bundle")

            // 将获取到的位图写回 UI 列表和分组
            if (successCount > 0 && _allDesktopApps.value.isNotEmpty()) {
                val refreshedApps = _allDesktopApps.value.map { app ->
                    val bmp = appIconMap[app.id]
                    // Only apps whose icon changed are copied, and the others keep their existing
                    // instances.
                    if (bmp != null && app.icon != bmp) {
                        app.copy(icon = bmp)
                    } else app
                }
                _allDesktopApps.value = refreshedApps
                // The groups are rebuilt with the cached frequent ids from the last list, so their
                // order is the same as after handleAppListJson.
                categorizeDesktopApps(refreshedApps, cachedFrequentIds)
                updateSupportedUiaApps(refreshedApps)
                applyAppSearchFilter(_desktopAppSearchQuery.value)
            }
        } catch (e: Exception) {
            AppLogger.w("DisplayViewModel", "Failed to decode app icons bundle: ${e.message}")
        }
    }

    /** 切换缩放模式 */
    fun toggleScaleMode() {
        // The next mode comes from the enum's next(). Only the metrics change here, and nothing is
        // sent to the PC.
        val nextMode = _metrics.value.scaleMode.next()
        _metrics.value = _metrics.value.copy(scaleMode = nextMode)
        AppLogger.i("DisplayViewModel", "Scale mode changed: ${nextMode.name}")
    }

    /** 手动/自动纠正分辨率指标 */
    fun updateResolution(width: Int, height: Int) {
        // Sizes of zero or less and unchanged sizes are ignored. The ticker can still overwrite
        // this with the decoder's size whenever that is positive.
        if (width > 0 && height > 0 &&
            (_metrics.value.resolutionWidth != width || _metrics.value.resolutionHeight != height)) {
            _metrics.value = _metrics.value.copy(resolutionWidth = width, resolutionHeight = height)
            AppLogger.i("DisplayViewModel", "Source resolution updated: ${width}x${height}")
        }
    }

    /**
     * Marks the start of the offline idle period for the sleep check. Frames, wake-ups, timeout
     * changes and USB open/close move it forward.
     */
    internal var noFrameStartTimestampMs = SystemClock.elapsedRealtime()

    /**
     * 回调：收到单个完整的视频帧。
     * 投递给 JNI native 核心进行解码。
     */
    private fun onLiveFrameReceived(header: VideoFrameHeader, payload: ByteArray) {
        // 收到帧后重置无帧计时并唤醒屏幕
        noFrameStartTimestampMs = SystemClock.elapsedRealtime()
        // Any frame wakes the screen and restarts the idle period, even if it is then dropped for
        // lack of a surface.
        if (_isScreenSleeping.value) {
            _isScreenSleeping.value = false
        }

        // 收到帧说明驱动可用，自动关闭驱动提示
        if (!_appSettings.value.hasDismissedDriverPrompt) {
            // Receiving a frame dismisses the driver prompt, but only when an application context
            // is stored.
            appContext?.let { dismissDriverPrompt(it) }
        }

        // 编码格式变化时同步更新指标
        if (_metrics.value.codecFormat != header.codecFormat) {
            // The codec is written only when it changes, so the flow does not fire on every frame.
            _metrics.value = _metrics.value.copy(codecFormat = header.codecFormat)
        }

        // 判断当前采用的是 JPEG 单帧推流还是标准的 NAL/硬编码 H264/H265 硬解流管线
        if (header.codecFormat == CodecFormat.JPEG) {
            // A null surface makes the isValid check false, so the null check is what covers a
            // missing surface.
            val closed = currentJpegSurface?.isValid == false
            val jpegSurfaceReady = currentJpegSurface != null && !closed
            
            // JPEG frames go to the JPEG surface when it exists and is valid. Otherwise they fall
            // back to a valid main surface, and if neither is usable they are dropped.
            if (jpegSurfaceReady) {
                NativeDecoder.decodePacket(header, payload)
            } else if (currentSurface != null) {
                val mainClosed = currentSurface?.isValid == false
                if (!mainClosed) {
                    NativeDecoder.decodePacket(header, payload)
                }
            }
        } else {
            // Non-JPEG frames use only the main surface and are dropped when it is missing or
            // invalid.
            val closed = currentSurface?.isValid == false
            val surfaceReady = currentSurface != null && !closed
            if (surfaceReady) {
                NativeDecoder.decodePacket(header, payload)
            }
        }
    }

    // ================= 仿真模拟 ==================

    private var mockJob: Job? = null

    /**
     * Switches between starting and stopping the mock based on the running flag.
     */
    fun toggleMockSimulation() {
        if (_isMockRunning.value) stopMockSimulation() else startMockSimulation()
    }

    /**
     * Replaces any earlier mock loop. Every 500 ms it adds 30 frames, which is a nominal 60 FPS,
     * and writes random-looking figures. The ticker stays out of the way while the flag is set.
     */
    fun startMockSimulation() {
        mockJob?.cancel()
        _isMockRunning.value = true
        
        mockJob = viewModelScope.launch {
            val codecs = listOf(CodecFormat.H265, CodecFormat.H264, CodecFormat.AV1)
            var codecIndex = 0
            var frames = 0L
            _metrics.value = _metrics.value.copy(connectionState = StreamConnectionState.STREAMING)
            while (isActive) {
                delay(500)
                frames += 30
                // The codec changes every 300 frames, which is 10 ticks or 5 s, cycling H265 →
                // H264 → AV1 → H265.
                if (frames % 300 == 0L) codecIndex = (codecIndex + 1) % codecs.size
                // FPS lies between 59 and 61. Bitrate is 18.5 ± 2 Mbps. Latency is 7.5 ± 1.5 ms.
                // On about 15% of ticks the loss is up to 0.4%. The clamps keep each value in its
                // range.
                val fps = (59f + Random.nextFloat() * 2).coerceIn(58f, 61.5f)
                val bitrate = (18.5f + (Random.nextFloat() - 0.5f) * 4f).coerceIn(12f, 28f)
                val latency = (7.5f + (Random.nextFloat() - 0.5f) * 3f).coerceIn(4.2f, 15.8f)
                val loss = if (Random.nextFloat() > 0.85f) Random.nextFloat() * 0.4f else 0f
                
                // Each value is rounded with Locale.ROOT for the same dot-separator reason as in
                // the ticker. The resolution is fixed at 1920 × 1080.
                _metrics.value = _metrics.value.copy(
                    fps = "%.1f".format(Locale.ROOT, fps).toFloat(),
                    bitrateMbps = "%.2f".format(Locale.ROOT, bitrate).toFloat(),
                    latencyMs = "%.1f".format(Locale.ROOT, latency).toFloat(),
                    packetLossPercent = "%.2f".format(Locale.ROOT, loss).toFloat(),
                    codecFormat = codecs[codecIndex],
                    resolutionWidth = 1920,
                    resolutionHeight = 1080,
                    totalFramesDecoded = frames,
                    connectionState = StreamConnectionState.STREAMING
                )
            }
        }
    }

    /**
     * Clears the PC-side state as a real disconnect does and sets DISCONNECTED.
     * onAoaAccessoryOpened calls this and then overwrites the state with CONNECTING.
     */
    fun stopMockSimulation() {
        clearControlTargets()
        clearDesktopApps()
        mockJob?.cancel()
        mockJob = null
        _isMockRunning.value = false
        _metrics.value = _metrics.value.copy(
            fps = 0f,
            bitrateMbps = 0f,
            latencyMs = 0f,
            packetLossPercent = 0f,
            connectionState = StreamConnectionState.DISCONNECTED
        )
    }

    /**
     * The pending app-list timeout is cancelled first. The mock and ticker jobs are cancelled
     * before the native release, so neither loop polls the decoder after it is freed.
     * viewModelScope itself is also cancelled when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        appLoadingTimeoutJob?.cancel()
        // Audio, the mic, discovery and the demuxer are stopped before the native decoder is
        // released.
        audioPlayer.stop()
        micRecorder.stop()
        bonjourManager?.stopDiscovery()
        demuxer.stop()
        mockJob?.cancel()
        tickerJob?.cancel()
        NativeDecoder.release()
    }
}
