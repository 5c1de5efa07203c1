/*
 * Turns a version-one JSON snapshot of a desktop app into a UiaDocument, which pairs a tree of
 * UiaNode layout nodes with a state map that the nodes' "$name" expressions point into.
 * mapFromV1Json reads the shared top-level fields and passes the id through normalizeAppId. It
 * then calls one of three private builders: a fixed Apple Music layout, a fixed WeChat layout, or
 * a generic layout built from whichever controls the JSON supplies. Each builder reads only the
 * JSON it is given and returns a new document. Nothing is cached between calls.
 */
package com.talvora.displaystudio.model.uia

import org.json.JSONObject

/**
 * Holds no fields, so every call depends only on its arguments.
 */
object LegacyUiaMapper {
    /**
     * Resolves the app id in three steps: known aliases first, then any other non-empty id as it
     * stands, and only then a guess from appName. For example, " AppleMusic " becomes
     * "apple_music" and "Spotify" becomes "spotify", which later selects the generic builder. With
     * an empty id, an empty name gives "apple_music" and "WeChat PC" gives "wechat".
     */
    fun normalizeAppId(rawAppId: String, appName: String): String {
        // Kotlin's lowercase() is locale-invariant, so ids compare the same on every device. The
        // Chinese alias is unaffected by lowercasing.
        val appId = rawAppId.trim().lowercase()
        if (appId == "applemusic" || appId == "apple_music") return "apple_music"
        if (appId == "wechat" || appId == "微信") return "wechat"
        // An id made only of whitespace is empty after trim, so it falls through to the name-based
        // guess.
        if (appId.isNotEmpty()) return appId
        // Without an id, guess from the app name; anything that doesn't look like WeChat falls back to Apple Music
        return if (appName.contains("apple music", ignoreCase = true) || (!appName.contains("微信") && !appName.contains("wechat", ignoreCase = true))) {
            "apple_music"
        } else {
            "wechat"
        }
    }

    /**
     * Every optString has a default, so missing keys never throw. A missing status becomes
     * "ready". The raw name is passed on untrimmed and only replaced when it is exactly empty.
     */
    fun mapFromV1Json(obj: JSONObject): UiaDocument {
        val rawAppId = obj.optString("appId", "")
        val rawAppName = obj.optString("appName", "")
        val appId = normalizeAppId(rawAppId, rawAppName)
        val title = obj.optString("title", "")
        val status = obj.optString("status", "ready")

        // Only the two normalized ids get dedicated layouts. Any other id reaches the generic
        // builder, where the id itself becomes the display name if appName is empty.
        return when (appId) {
            "apple_music" -> buildAppleMusicDocument(obj, appId, rawAppName.ifEmpty { "Apple Music" }, title, status)
            "wechat" -> buildWeChatDocument(obj, appId, rawAppName.ifEmpty { "微信" }, title, status)
            else -> buildGenericControlsDocument(obj, appId, rawAppName.ifEmpty { appId }, title, status)
        }
    }

    /**
     * Flattens the playback fields, playlists and track rows into the bindings map and then builds
     * a fixed layout. The layout has a transport bar, a divider, and a split pane with a playlist
     * nav on the left and a track table on the right.
     */
    private fun buildAppleMusicDocument(obj: JSONObject, appId: String, appName: String, title: String, status: String): UiaDocument {
        val trackInfo = obj.optString("trackInfo", "")
        val trackTitle = obj.optString("trackTitle", "")
        val trackSubtitle = obj.optString("trackSubtitle", "")
        val isPlaying = obj.optBoolean("isPlaying", false)
        val currentPlaylist = obj.optString("currentPlaylist", "")
        val playlistMeta = obj.optJSONObject("playlistMeta")
        // Joins only the non-empty parts. A subtitle of "12 songs" with an empty description gives
        // "12 songs", both parts give "a · b", and a missing playlistMeta gives "".
        val metaLine = buildList {
            add(playlistMeta?.optString("subtitle", "") ?: "")
            add(playlistMeta?.optString("description", "") ?: "")
        }.filter { it.isNotEmpty() }.joinToString(" · ")

        val controls = obj.optJSONObject("controls")
        // Each action name falls back to its default whether controls, the sub-object or its
        // "action" key is missing, so the buttons always carry an action.
        val buttonAction = controls?.optJSONObject("button")?.optString("action", "play_pause") ?: "play_pause"
        val skipForwardAction = controls?.optJSONObject("skipForward")?.optString("action", "skip_forward") ?: "skip_forward"
        val skipBackAction = controls?.optJSONObject("skipBack")?.optString("action", "skip_back") ?: "skip_back"

        val playlistsInfo = controls?.optJSONObject("playlists")
        val playlistsAction = playlistsInfo?.optString("action", "select_playlist") ?: "select_playlist"
        val playlistsItemsArr = playlistsInfo?.optJSONArray("items")
        // Keeps the playlist names as plain strings in array order and drops empty entries. An
        // absent items array gives an empty list.
        val playlistsList = buildList {
            playlistsItemsArr?.let {
                for (i in 0 until it.length()) {
                    val p = it.optString(i)
                    if (p.isNotEmpty()) add(p)
                }
            }
        }

        val tracksInfo = controls?.optJSONObject("tracks")
        val tracksAction = tracksInfo?.optString("action", "play_track") ?: "play_track"
        val tracksPlaylistTitle = tracksInfo?.optString("playlistTitle", "") ?: ""
        val tracksItemsArr = tracksInfo?.optJSONArray("items")
        val tracksList = buildList {
            tracksItemsArr?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects, or that have no title, are skipped entirely
                    // and never reach the table.
                    val item = arr.optJSONObject(i) ?: continue
                    val itTitle = item.optString("title", "")
                    if (itTitle.isEmpty()) continue
                    // When "index" is absent, the default is size + 1, where size is the number of
                    // rows already added. Skipped entries therefore leave no gap: items
                    // [{title:""},{title:"A"}] give "A" the index 1.
                    add(mapOf(
                        "index" to item.optInt("index", size + 1),
                        "title" to itTitle,
                        "artist" to item.optString("artist", ""),
                        "album" to item.optString("album", ""),
                        "duration" to item.optString("duration", ""),
                        "favorite" to item.optBoolean("favorite", false),
                        "rawName" to item.optString("rawName", "")
                    ))
                }
            }
        }

        // These keys are what the "$..." expressions below refer to, so renaming a key means
        // changing the matching expressions too. selectedPlaylistLocal is not stored here. The nav
        // list's action names it as its optimisticStateKey.
        val bindings: Map<String, Any> = mapOf(
            "title" to title,
            "trackInfo" to trackInfo,
            "trackTitle" to trackTitle,
            "trackSubtitle" to trackSubtitle,
            "isPlaying" to isPlaying,
            "currentPlaylist" to currentPlaylist,
            "tracksPlaylistTitle" to tracksPlaylistTitle,
            "playlistMetaLine" to metaLine,
            "playlists" to playlistsList,
            "tracks" to tracksList
        )

        // Build Root Column
        val rootChildren = mutableListOf<UiaNode>()

        // 1. Transport Bar
        val transportBarChildren = mutableListOf<UiaNode>()
        val transportBtns = mutableListOf<UiaNode.IconButtonNode>()
        // The previous, play/pause and next buttons take their action names from the JSON
        // controls, with the defaults resolved above.
        transportBtns.add(UiaNode.IconButtonNode(
            id = "am_prev", icon = "skip_prev", variant = "circle_subtle", sizeDp = 34, iconSizeDp = 18, contentDescription = "Previous",
            action = UiaActionSpec(action = skipBackAction)
        ))
        // This is the only transport button bound to state. Its stateExpr reads isPlaying, and it
        // declares pause as its activeIcon.
        transportBtns.add(UiaNode.IconButtonNode(
            id = "am_play", icon = "play", activeIcon = "pause", variant = "circle_gradient", sizeDp = 40, iconSizeDp = 22, contentDescription = "Play/Pause",
            stateExpr = "\$isPlaying",
            action = UiaActionSpec(action = buttonAction)
        ))
        transportBtns.add(UiaNode.IconButtonNode(
            id = "am_next", icon = "skip_next", variant = "circle_subtle", sizeDp = 34, iconSizeDp = 18, contentDescription = "Next",
            action = UiaActionSpec(action = skipForwardAction)
        ))
        // The three buttons sit together in one row. The LCD added next takes weight 1 and so
        // fills the rest of the bar.
        transportBarChildren.add(UiaNode.RowNode(id = "am_transport_btns", spacingDp = 6, children = transportBtns))

        // MediaLcd display
        transportBarChildren.add(UiaNode.MediaLcdNode(
            id = "am_lcd", weight = 1f, titleExpr = "\$trackTitle|\$trackInfo", subtitleExpr = "\$trackSubtitle",
            fallbackTitleZh = "暂无正在播放的内容", fallbackTitleEn = "Not Playing", playingExpr = "\$isPlaying"
        ))

        rootChildren.add(UiaNode.RowNode(
            id = "am_transport_bar", paddingHorizontalDp = 12, paddingVerticalDp = 9, spacingDp = 10, style = "transport_bar", children = transportBarChildren
        ))

        // 2. Top Divider
        rootChildren.add(UiaNode.DividerNode(id = "am_top_divider"))

        // 3. Split Pane (Playlists Nav + Tracks DataTable)
        // Nav side list: Playlists
        val navList = UiaNode.NavListNode(
            id = "am_playlists_nav", titleZh = "Playlists", titleEn = "Playlists", itemIcon = "music",
            itemsExpr = "\$playlists", selectedExpr = "\$currentPlaylist|\$tracksPlaylistTitle|\$selectedPlaylistLocal",
            emptyTextZh = "未解析到歌单", emptyTextEn = "No playlists",
            action = UiaActionSpec(action = playlistsAction, valueExpr = "@item", optimisticStateKey = "selectedPlaylistLocal")
        )

        // Header actions for data table: Play, Shuffle
        val headerBtns = mutableListOf<UiaNode>()
        // The Play and Shuffle header actions use fixed action names that are not read from the
        // JSON, unlike the row action. The row action sends the track's rawName expression first
        // and title second, so raw names from the source app can be sent back.
        headerBtns.add(UiaNode.ButtonNode(
            id = "am_play_playlist", textZh = "播放", textEn = "Play", icon = "play", variant = "solid_accent", compact = true,
            action = UiaActionSpec(action = "play_playlist")
        ))
        headerBtns.add(UiaNode.IconButtonNode(
            id = "am_shuffle_playlist", icon = "shuffle", variant = "rounded_subtle", sizeDp = 28, iconSizeDp = 14, contentDescription = "Shuffle",
            action = UiaActionSpec(action = "shuffle_playlist")
        ))

        // Right side: Data Table
        val tracksTable = UiaNode.DataTableNode(
            id = "am_tracks_table",
            headerTitleExpr = "\$currentPlaylist|\$tracksPlaylistTitle|\$selectedPlaylistLocal",
            fallbackHeaderZh = "当前歌单", fallbackHeaderEn = "Playlist",
            headerSubtitleExpr = "\$playlistMetaLine",
            countUnitZh = " 首", countUnitEn = "",
            headerActions = headerBtns,
            itemsExpr = "\$tracks",
            columns = listOf(
                UiaColumnSpec(key = "index", titleZh = "#", titleEn = "#", widthDp = 24, align = "center", activeSymbol = "♪"),
                UiaColumnSpec(key = "title", titleZh = "歌曲", titleEn = "Song", weight = 1.4f, favoriteField = "favorite", compactSubFields = listOf("artist", "album")),
                UiaColumnSpec(key = "artist", titleZh = "艺人", titleEn = "Artist", weight = 0.9f, minWidthDp = 500),
                UiaColumnSpec(key = "album", titleZh = "专辑", titleEn = "Album", weight = 1.0f, minWidthDp = 660),
                UiaColumnSpec(key = "duration", titleZh = "时长", titleEn = "Time", widthDp = 38, align = "end", mono = true)
            ),
            activeMatchField = "title",
            activeValueExpr = "\$trackTitle|\$trackInfo",
            compactHideThresholdDp = 500,
            emptyIcon = "music",
            emptyTitleZh = "当前歌单暂无歌曲列表", emptyTitleEn = "No tracks in current view",
            emptySubtitleZh = "点击左侧任意 Playlist 即可实时加载歌曲", emptySubtitleEn = "Tap a playlist on the left to load tracks",
            rowAction = UiaActionSpec(action = tracksAction, valueExpr = "@item.rawName|@item.title")
        )

        // The sidebar's width settings (ratio, min/max dp and a wide-screen width above
        // wideThresholdDp) are all fixed here. weight = 1f lets the pane fill the height left
        // below the transport bar and divider.
        rootChildren.add(UiaNode.SplitPaneNode(
            id = "am_split_pane", sidebarRatio = 0.34f, minSidebarDp = 112, maxSidebarDp = 168, wideSidebarDp = 196, wideThresholdDp = 560, left = navList, right = tracksTable, weight = 1f
        ))

        // Children keep their insertion order: transport bar, divider, split pane.
        val rootNode = UiaNode.ColumnNode(id = "am_root", children = rootChildren, fillMaxSize = true)

        // The accent colour, icon and offline texts are constants for this app and do not come
        // from the JSON.
        return UiaDocument(
            appId = appId, appName = appName, status = status, accentColorHex = "#FA2D55", iconName = "music",
            offlineTitleZh = "未检测到 Apple Music 正在运行", offlineTitleEn = "Apple Music is not running",
            offlineDescZh = "请在电脑端启动 Apple Music，UIA 引擎将自动同步曲目与歌单", offlineDescEn = "Launch Apple Music on your PC to sync playback and playlists",
            layout = rootNode, state = bindings
        )
    }

    /**
     * Reads only the input placeholder and default value from the JSON. The banner, hint card and
     * send action are fixed.
     */
    private fun buildWeChatDocument(obj: JSONObject, appId: String, appName: String, title: String, status: String): UiaDocument {
        val controls = obj.optJSONObject("controls")
        val input = controls?.optJSONObject("input")

        val placeholder = input?.optString("placeholder", "") ?: ""
        val defaultValue = input?.optString("defaultValue", "") ?: ""

        // Holds only the three keys that the banner and input bar expressions use.
        val bindings: Map<String, Any> = mapOf(
            "title" to title,
            "inputPlaceholder" to placeholder,
            "inputDefaultValue" to defaultValue
        )

        // The card with weight 1f takes the free vertical space, which keeps the input bar at the
        // bottom of the column.
        val children = listOf<UiaNode>(
            UiaNode.InfoBannerNode(id = "wc_session_banner", icon = "chat", labelZh = "微信会话映射", labelEn = "WeChat Session", titleExpr = "\$title", fallbackZh = "微信 (未登录或未打开会话)", fallbackEn = "WeChat (No active chat)"),
            UiaNode.CardNode(
                id = "wc_session_viewport", weight = 1f, variant = "subtle", paddingDp = 20, contentAlignment = "center",
                children = listOf<UiaNode>(
                    UiaNode.EmptyStateNode(id = "wc_session_hint", titleZh = "微信 UIA 会话消息交互", titleEn = "WeChat UIA Interactive Session", subtitleZh = "支持当前激活会话标题同步与快捷消息反向发送", subtitleEn = "Sync active chat title and send messages to desktop WeChat")
                )
            ),
            UiaNode.InputBarNode(
                id = "wc_input_bar", inputKey = "wechat_msg_input", defaultValueExpr = "\$inputDefaultValue",
                placeholderExpr = "\$inputPlaceholder", fallbackPlaceholderZh = "输入消息发送给微信会话...", fallbackPlaceholderEn = "Type a message...",
                submitTextZh = "发送", submitTextEn = "Send", submitIcon = "send",
                action = UiaActionSpec(action = "send_message", valueExpr = "\$wechat_msg_input", clearInputKey = "wechat_msg_input")
            )
        )

        // The column is padded and spaced, unlike the Apple Music root, which spans the full size
        // with no padding.
        val node = UiaNode.ColumnNode(id = "wc_root", paddingHorizontalDp = 14, paddingVerticalDp = 14, spacingDp = 12, fillMaxSize = true, children = children)

        return UiaDocument(
            appId = appId, appName = appName, status = status, accentColorHex = "#10B981", iconName = "chat",
            offlineTitleZh = "未检测到微信正在运行", offlineTitleEn = "WeChat is not running",
            offlineDescZh = "请在电脑端登录并打开微信窗口", offlineDescEn = "Please launch and sign in to WeChat on your PC",
            layout = node, state = bindings
        )
    }

    /**
     * Builds a column that always has a banner. A button is added only when controls.button is an
     * object, and a spacer plus input bar only when controls.input is one, in that order.
     */
    private fun buildGenericControlsDocument(obj: JSONObject, appId: String, appName: String, title: String, status: String): UiaDocument {
        val controls = obj.optJSONObject("controls")
        val children = mutableListOf<UiaNode>()
        // The map is mutable because the input branch adds its two keys only when an input control
        // exists.
        val bindings = mutableMapOf<String, Any>("title" to title)

        children.add(UiaNode.InfoBannerNode(id = "${appId}_banner", icon = "apps", labelZh = appName, labelEn = appName, titleExpr = "\$title", fallbackZh = appName, fallbackEn = appName))

        // button control
        controls?.optJSONObject("button")?.let {
            // The label fills both language slots, since the generic JSON carries one text only.
            val label = it.optString("text", "Action")
            val action = it.optString("action", "click")
            // A JSON id overrides the derived one. Otherwise ids are prefixed with the app id, so
            // node ids stay distinct across apps.
            val bId = it.optString("id", "${appId}_btn")
            children.add(UiaNode.ButtonNode(
                id = bId, textZh = label, textEn = label, variant = "solid_accent",
                action = UiaActionSpec(action = action)
            ))
        }

        // input control
        controls?.optJSONObject("input")?.let {
            bindings["inputPlaceholder"] = it.optString("placeholder", "")
            bindings["inputDefaultValue"] = it.optString("defaultValue", "")
            // The key for the typed text is derived from the app id, so each generic app stores
            // its input under a separate key.
            val inputId = "${appId}_input"
            // The weight-1 spacer pushes the input bar to the bottom of the column. With no input
            // control, the button sits directly under the banner.
            children.add(UiaNode.SpacerNode(id = "${appId}_flex_spacer", weight = 1f))
            // In the value expression, "\$" writes a literal dollar and "$inputId" interpolates
            // the key. For appId "notepad" this gives "$notepad_input", and that same key is
            // cleared after submit.
            children.add(UiaNode.InputBarNode(
                id = it.optString("id", "${appId}_input_bar"), inputKey = inputId, defaultValueExpr = "\$inputDefaultValue",
                placeholderExpr = "\$inputPlaceholder",
                action = UiaActionSpec(action = it.optString("action", "submit_input"), valueExpr = "\$$inputId", clearInputKey = inputId)
            ))
        }

        // The root id carries the app id, so a generic layout's root never shares an id with the
        // fixed "am_root" or "wc_root" layouts.
        val rootNode = UiaNode.ColumnNode(id = "${appId}_generic_root", paddingHorizontalDp = 14, paddingVerticalDp = 14, spacingDp = 12, fillMaxSize = true, children = children)

        // Unlike the other two builders, the accent colour and icon come from optional JSON keys
        // with defaults. No offline texts are passed here.
        return UiaDocument(
            appId = appId, appName = appName, status = status, accentColorHex = obj.optString("accentColor", "#3B82F6"),
            iconName = obj.optString("icon", "apps"), layout = rootNode, state = bindings
        )
    }
}
