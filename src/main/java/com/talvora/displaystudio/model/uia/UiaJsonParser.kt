/*
 * Turns a JSON string into a UiaDocument by one of three routes: a registry-only document, a
 * legacy document built by LegacyUiaMapper, or a layout-and-state document built here. parse reads
 * the top-level fields, merges state from the "state" or "data" object with some top-level track
 * fields, and hands the "layout" object to parseNode. parseNode dispatches on the normalized
 * "type" and recurses through parseChildren, with parseColumns and parseAction filling in table
 * columns and click actions. One id-generator closure is made per parse call and threaded through
 * every parseNode and parseChildren call, so generated ids are unique within one document and
 * restart at 1 on the next call. State values are converted from org.json objects into plain
 * Kotlin maps and lists, and any exception makes the whole result null.
 */
package com.talvora.displaystudio.model.uia

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields: every piece of per-call state, including the id counter, lives in locals of
 * parse, so calls do not affect one another.
 */
object UiaJsonParser {

    /**
     * Returns null when the text is not a JSON object or when any later step throws, including
     * LegacyUiaMapper. Otherwise the result is never null.
     */
    fun parse(jsonStr: String): UiaDocument? {
        return try {
            val root = JSONObject(jsonStr)
            val apps = root.optJSONArray("apps")?.let { parseAppsList(it) }
            val appId = root.optString("appId", "")
            val appName = root.optString("appName", "")
            // "mode" takes precedence over "type". If neither key is present, the mode is the
            // empty string, which counts as not a patch.
            val modeStr = root.optString("mode", root.optString("type", ""))
            
            // The comparison ignores case, so "Patch" and "UIA_STATE" both mark the message as a
            // patch.
            val isPatch = modeStr.lowercase() == "patch" || modeStr.lowercase() == "uia_state"
            val layoutObj = root.optJSONObject("layout")
            var stateObj = root.optJSONObject("state")
            // "data" is read only when "state" is absent or is not a JSON object.
            if (stateObj == null) stateObj = root.optJSONObject("data")
            
            // The legacy shape needs the message not to be a patch, plus any one of these: a
            // layout object, no state object, or a "controls" object. For example,
            // {"appId":"x","state":{}} gives false and stays on this parser's path. {"appId":"x"}
            // gives true because there is no state.
            val isV1Shape = !isPatch && (layoutObj != null || stateObj == null || root.optJSONObject("controls") != null)

            // This branch runs only when there is no layout. With a layout present, isV1Shape may
            // be true, but parsing still continues below, and the final isPatch comes out false.
            if (layoutObj == null && isV1Shape) {
                // A message that carries an apps list but no appId yields a document holding only
                // the registered apps, with empty id and name and the patch flag set.
                if (apps != null && appId.isEmpty()) {
                    return UiaDocument(
                        appId = "",
                        appName = "",
                        registeredApps = apps,
                        isPatch = true
                    )
                }
                // The whole root goes to the legacy mapper. The apps list, or null when absent,
                // then replaces registeredApps on its result.
                val mapped = LegacyUiaMapper.mapFromV1Json(root)
                return mapped.copy(registeredApps = apps)
            }

            // Parse AppId
            val normalizedAppId = LegacyUiaMapper.normalizeAppId(appId, appName)
            // These defaults apply only when "accentColor" or "icon" is absent. The same
            // id-to-colour and id-to-icon tables are repeated in parseAppsList, so change both
            // together.
            val defaultAccent = when (normalizedAppId) {
                "apple_music" -> "#FA2D55"
                "wechat" -> "#10B981"
                else -> "#3B82F6"
            }
            val defaultIcon = when (normalizedAppId) {
                "apple_music" -> "music"
                "wechat" -> "chat"
                else -> "apps"
            }

            // Parse state patch map
            val stateMap = mutableMapOf<String, Any?>()
            if (stateObj != null) {
                // Nested objects and arrays inside state become Maps and Lists through
                // jsonValueToKotlin.
                stateMap.putAll(jsonObjectToMap(stateObj))
            }
            // Top-level track fields fill in state keys that are still missing.
            for (key in listOf("title", "trackTitle", "trackInfo", "trackSubtitle", "currentPlaylist")) {
                // Values already in state win. With root title "A" and state title "B", the result
                // is "B". optString turns non-string values into their string form.
                if (root.has(key) && !stateMap.containsKey(key)) stateMap[key] = root.optString(key, "")
            }
            if (root.has("isPlaying") && !stateMap.containsKey("isPlaying")) {
                // Only added when the key is absent from state. A non-boolean value that
                // optBoolean cannot coerce becomes false.
                stateMap["isPlaying"] = root.optBoolean("isPlaying", false)
            }

            // Parse layout
            var autoIdCounter = 0
            // One counter is shared by all types, so ids run "column_1", "text_2", "row_3" rather
            // than restarting per type. A node takes its number before its children are parsed, so
            // a parent always has a lower number than its generated children.
            val nextId: (String) -> String = { type -> "${type}_${++autoIdCounter}" }

            // Null when there is no layout. In that case the final isPatch depends only on
            // isV1Shape.
            val rootNode = layoutObj?.let { parseNode(it, nextId) }

            // appName falls back to the normalized id, and status defaults to "ready". Each
            // offline text tries its language-specific key, then the shared key, then the empty
            // string. isPatch is true only for a non-legacy message with no layout.
            UiaDocument(
                appId = normalizedAppId,
                appName = appName.ifEmpty { normalizedAppId },
                status = root.optString("status", "ready"),
                accentColorHex = root.optString("accentColor", defaultAccent),
                iconName = root.optString("icon", defaultIcon),
                offlineTitleZh = root.optString("offlineTitleZh", root.optString("offlineTitle", "")),
                offlineTitleEn = root.optString("offlineTitleEn", root.optString("offlineTitle", "")),
                offlineDescZh = root.optString("offlineDescZh", root.optString("offlineDesc", "")),
                offlineDescEn = root.optString("offlineDescEn", root.optString("offlineDesc", "")),
                layout = rootNode,
                state = stateMap,
                registeredApps = apps,
                isPatch = !isV1Shape && rootNode == null
            )
        } catch (e: Exception) {
            // Any failure, from a JSON syntax error to a mapper exception, ends here as null, and
            // no detail of the cause is kept.
            null
        }
    }

    /**
     * Entries that are not objects are skipped. The id comes from "id", then "appId". The name
     * comes from "name", then "appName", then the id itself. An entry is dropped only when both id
     * and name end up empty.
     */
    private fun parseAppsList(arr: JSONArray): List<SupportedUiaApp> {
        val list = mutableListOf<SupportedUiaApp>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("id", obj.optString("appId", ""))
            val name = obj.optString("name", obj.optString("appName", id))
            if (id.isEmpty() && name.isEmpty()) continue
            // Both the raw id and the name are passed, and the normalized result drives the icon
            // and colour defaults below.
            val normalizedId = LegacyUiaMapper.normalizeAppId(id, name)
            val keywords = mutableListOf<String>()
            val keywordsArr = obj.optJSONArray("keywords")
            if (keywordsArr != null) {
                for (j in 0 until keywordsArr.length()) {
                    val keyword = keywordsArr.optString(j)
                    // Keywords are stored lowercased, and empty strings are skipped.
                    if (keyword.isNotEmpty()) keywords.add(keyword.lowercase())
                }
            }
            // If no usable keywords were given, the lowercased name becomes the only keyword.
            if (keywords.isEmpty()) keywords.add(name.lowercase())
            list.add(
                SupportedUiaApp(
                    id = normalizedId,
                    name = name,
                    nameEn = obj.optString("nameEn", name),
                    keywords = keywords,
                    isInstalledOnPc = obj.optBoolean("installed", obj.optBoolean("online", false)),
                    description = obj.optString("description", ""),
                    iconName = obj.optString("icon", when (normalizedId) {
                        "apple_music" -> "music"
                        "wechat" -> "chat"
                        else -> "apps"
                    }),
                    accentColorHex = obj.optString("accentColor", when (normalizedId) {
                        "apple_music" -> "#FA2D55"
                        "wechat" -> "#10B981"
                        else -> "#3B82F6"
                    })
                )
            )
        }
        return list
    }

    /**
     * The type is trimmed and lowercased, so " VBox " parses as a column. Weight is kept only when
     * it is positive: 0 or -1 become null, the same as an absent weight. Split panes, media cards,
     * nav lists and tables then replace a null weight with 1f.
     */
    private fun parseNode(obj: JSONObject, nextId: (String) -> String): UiaNode {
        val typeStr = obj.optString("type", "unknown")
        val normalizedType = typeStr.trim().lowercase()
        val id = obj.optString("id", "").ifEmpty { nextId(normalizedType) }
        val weight = if (obj.has("weight")) obj.optDouble("weight", 0.0).toFloat().takeIf { it > 0f } else null
        val visibleWhen = obj.optString("visibleWhen", "").takeIf { it.isNotEmpty() }
        // The escaped "$" keeps Kotlin from interpolating, so this holds the literal state
        // reference text "$isPlaying".
        val isPlayingRef = "\$isPlaying"

        return when (normalizedType) {
            "split_pane", "split_view" -> {
                // A missing side is replaced by a spacer with a generated id such as
                // "empty_left_4", so both panes are always non-null.
                val left = obj.optJSONObject("left")?.let { parseNode(it, nextId) }
                    ?: UiaNode.SpacerNode(id = nextId("empty_left"))
                val right = obj.optJSONObject("right")?.let { parseNode(it, nextId) }
                    ?: UiaNode.SpacerNode(id = nextId("empty_right"))
                UiaNode.SplitPaneNode(
                    id = id,
                    weight = weight ?: 1f,
                    visibleWhen = visibleWhen,
                    sidebarRatio = obj.optDouble("sidebarRatio", 0.34).toFloat(),
                    minSidebarDp = obj.optInt("minSidebarDp", 112),
                    maxSidebarDp = obj.optInt("maxSidebarDp", 168),
                    wideSidebarDp = obj.optInt("wideSidebarDp", 196),
                    wideThresholdDp = obj.optInt("wideThresholdDp", 560),
                    left = left,
                    right = right
                )
            }
            "vbox", "column" -> UiaNode.ColumnNode(
                id = id,
                weight = weight,
                visibleWhen = visibleWhen,
                paddingHorizontalDp = obj.optInt("paddingHorizontalDp", obj.optInt("paddingDp", 0)),
                paddingVerticalDp = obj.optInt("paddingVerticalDp", obj.optInt("paddingDp", 0)),
                spacingDp = obj.optInt("spacingDp", 0),
                fillMaxSize = obj.optBoolean("fillMaxSize", false),
                scrollable = obj.optBoolean("scrollable", false),
                children = parseChildren(obj.optJSONArray("children"), nextId)
            )
            "hbox", "row", "toolbar" -> UiaNode.RowNode(
                id = id,
                weight = weight,
                visibleWhen = visibleWhen,
                style = obj.optString("style", if (normalizedType == "toolbar") "toolbar" else "plain"),
                paddingHorizontalDp = obj.optInt("paddingHorizontalDp", obj.optInt("paddingDp", 0)),
                paddingVerticalDp = obj.optInt("paddingVerticalDp", obj.optInt("paddingDp", 0)),
                spacingDp = obj.optInt("spacingDp", 8),
                children = parseChildren(obj.optJSONArray("children"), nextId)
            )
            "box", "card" -> UiaNode.CardNode(
                id = id,
                weight = weight,
                visibleWhen = visibleWhen,
                variant = obj.optString("variant", "surface"),
                paddingDp = obj.optInt("paddingDp", 12),
                contentAlignment = obj.optString("contentAlignment", "top_start"),
                children = parseChildren(obj.optJSONArray("children"), nextId)
            )
            "status_pill", "badge" -> {
                // The plain activeText and inactiveText values serve as fallbacks for both
                // language-specific variants.
                val activeText = obj.optString("activeText", "ONLINE")
                val inactiveText = obj.optString("inactiveText", "PAUSED")
                UiaNode.StatusPillNode(
                    id = id,
                    visibleWhen = visibleWhen,
                    stateExpr = obj.optString("stateKey", obj.optString("stateFrom", isPlayingRef)),
                    activeTextZh = obj.optString("activeTextZh", activeText),
                    activeTextEn = obj.optString("activeTextEn", activeText),
                    inactiveTextZh = obj.optString("inactiveTextZh", inactiveText),
                    inactiveTextEn = obj.optString("inactiveTextEn", inactiveText)
                )
            }
            "icon_button", "play_toggle" -> {
                // A play_toggle gets play/pause icons, the isPlaying state reference, a larger
                // size and a "play_pause" action. A plain icon_button defaults to "click" with no
                // state.
                val isToggle = normalizedType == "play_toggle"
                UiaNode.IconButtonNode(
                    id = id,
                    visibleWhen = visibleWhen,
                    icon = obj.optString("icon", if (isToggle) "play" else "apps"),
                    activeIcon = obj.optString("activeIcon", if (isToggle) "pause" else ""),
                    stateExpr = obj.optString("stateKey", obj.optString("stateFrom", if (isToggle) isPlayingRef else "")).normalizeStateRef(),
                    variant = obj.optString("variant", if (isToggle) "circle_gradient" else "circle_subtle"),
                    sizeDp = obj.optInt("sizeDp", if (isToggle) 40 else 34),
                    iconSizeDp = obj.optInt("iconSizeDp", if (isToggle) 22 else 18),
                    contentDescription = obj.optString("contentDescription", ""),
                    action = parseAction(obj, defaultAction = if (isToggle) "play_pause" else "click")
                )
            }
            "text_input", "input_bar" -> {
                // Without an explicit inputKey, the key is derived from the node id, for example
                // "input_bar_2_val". The default action then sends "$input_bar_2_val" and clears
                // that same key.
                val key = obj.optString("inputKey", "${id}_val")
                val placeholder = obj.optString("placeholder", "")
                val submitText = obj.optString("submitText", "")
                UiaNode.InputBarNode(
                    id = id,
                    visibleWhen = visibleWhen,
                    inputKey = key,
                    defaultValueExpr = obj.optString("defaultValueFrom", obj.optString("defaultValue", "")),
                    placeholderExpr = obj.optString("placeholderFrom", ""),
                    fallbackPlaceholderZh = obj.optString("placeholderZh", placeholder.ifEmpty { "输入消息..." }),
                    fallbackPlaceholderEn = obj.optString("placeholderEn", placeholder.ifEmpty { "Type a message..." }),
                    submitTextZh = obj.optString("submitTextZh", submitText.ifEmpty { "发送" }),
                    submitTextEn = obj.optString("submitTextEn", submitText.ifEmpty { "Send" }),
                    submitIcon = obj.optString("submitIcon", "send"),
                    action = parseAction(obj, defaultAction = "send_message", defaultValueExpr = "$$key", defaultClearKey = key)
                )
            }
            "media_card", "media_lcd" -> {
                // The default title expression lists alternatives separated by "|":
                // "$trackTitle|$trackInfo". These are the same keys parse copies from the top
                // level into state.
                val fallback = obj.optString("fallbackTitle", "")
                UiaNode.MediaLcdNode(
                    id = id,
                    weight = weight ?: 1f,
                    visibleWhen = visibleWhen,
                    titleExpr = obj.optString("titleFrom", "\$trackTitle|\$trackInfo"),
                    fallbackTitleZh = obj.optString("fallbackTitleZh", fallback.ifEmpty { "暂无正在播放的内容" }),
                    fallbackTitleEn = obj.optString("fallbackTitleEn", fallback.ifEmpty { "Not Playing" }),
                    subtitleExpr = obj.optString("subtitleFrom", "\$trackSubtitle"),
                    playingExpr = obj.optString("playingFrom", "\$isPlaying")
                )
            }
            "text", "label" -> UiaNode.TextNode(
                id = id,
                weight = weight,
                visibleWhen = visibleWhen,
                textExpr = obj.optString("text", obj.optString("textFrom", "")),
                fallbackZh = obj.optString("fallbackZh", obj.optString("fallback", "")),
                fallbackEn = obj.optString("fallbackEn", obj.optString("fallback", "")),
                fontSizeSp = obj.optDouble("fontSizeSp", 13.0).toFloat(),
                bold = obj.optBoolean("bold", false),
                tone = obj.optString("tone", "primary"),
                maxLines = obj.optInt("maxLines", 2),
                align = obj.optString("align", "start"),
                mono = obj.optBoolean("mono", false)
            )
            "divider" -> UiaNode.DividerNode(
                id = id,
                visibleWhen = visibleWhen,
                vertical = obj.optBoolean("vertical", false),
                thicknessDp = obj.optDouble("thicknessDp", 1.0).toFloat()
            )
            "spacer" -> UiaNode.SpacerNode(
                id = id,
                weight = weight,
                visibleWhen = visibleWhen,
                widthDp = obj.optInt("widthDp", 0),
                heightDp = obj.optInt("heightDp", 8)
            )
            "button" -> UiaNode.ButtonNode(
                id = id,
                weight = weight,
                visibleWhen = visibleWhen,
                textZh = obj.optString("textZh", obj.optString("text", "Action")),
                textEn = obj.optString("textEn", obj.optString("text", "Action")),
                icon = obj.optString("icon", ""),
                variant = obj.optString("variant", "solid_accent"),
                compact = obj.optBoolean("compact", false),
                enabledWhen = obj.optString("enabledWhen", "").takeIf { it.isNotEmpty() },
                action = parseAction(obj, defaultAction = "click")
            )
            "slider" -> {
                // A bare valueKey such as "volume" is turned into "$volume" by normalizeStateRef.
                val title = obj.optString("title", "")
                UiaNode.SliderNode(
                    id = id,
                    visibleWhen = visibleWhen,
                    titleZh = obj.optString("titleZh", title),
                    titleEn = obj.optString("titleEn", title),
                    valueExpr = obj.optString("valueKey", obj.optString("valueFrom", "")).normalizeStateRef(),
                    min = obj.optDouble("min", 0.0).toFloat(),
                    max = obj.optDouble("max", 100.0).toFloat(),
                    action = parseAction(obj, defaultAction = "set_value")
                )
            }
            "info_banner" -> UiaNode.InfoBannerNode(
                id = id,
                visibleWhen = visibleWhen,
                icon = obj.optString("icon", "info"),
                labelZh = obj.optString("labelZh", obj.optString("label", "")),
                labelEn = obj.optString("labelEn", obj.optString("label", "")),
                titleExpr = obj.optString("titleFrom", obj.optString("title", "\$title")),
                fallbackZh = obj.optString("fallbackZh", obj.optString("fallback", "")),
                fallbackEn = obj.optString("fallbackEn", obj.optString("fallback", ""))
            )
            "section_header" -> UiaNode.SectionHeaderNode(
                id = id,
                visibleWhen = visibleWhen,
                titleZh = obj.optString("titleZh", obj.optString("title", "")),
                titleEn = obj.optString("titleEn", obj.optString("title", "")),
                countFromExpr = obj.optString("countFrom", "")
            )
            "grid", "shortcut_grid" -> {
                // The column count is clamped, so 0 becomes 1 and 10 becomes 6. When both "items"
                // and "children" are present, only "items" is read.
                val columnsCount = obj.optInt("columnsCount", 3).coerceIn(1, 6)
                val spacingDp = obj.optInt("spacingDp", 8)
                val itemsArr = obj.optJSONArray("items")
                val childrenArr = itemsArr ?: obj.optJSONArray("children")
                UiaNode.ShortcutGridNode(
                    id = id,
                    weight = weight,
                    visibleWhen = visibleWhen,
                    columnsCount = columnsCount,
                    spacingDp = spacingDp,
                    items = parseChildren(childrenArr, nextId)
                )
            }
            "switch", "toggle" -> {
                val title = obj.optString("title", "")
                val subtitle = obj.optString("subtitle", "")
                UiaNode.SwitchNode(
                    id = id,
                    visibleWhen = visibleWhen,
                    titleZh = obj.optString("titleZh", title),
                    titleEn = obj.optString("titleEn", title),
                    subtitleZh = obj.optString("subtitleZh", subtitle),
                    subtitleEn = obj.optString("subtitleEn", subtitle),
                    stateExpr = obj.optString("stateKey", obj.optString("stateFrom", "")).normalizeStateRef(),
                    action = parseAction(obj, defaultAction = "toggle")
                )
            }
            "nav_list" -> {
                // Without a "title", the heading defaults to "Playlists" in both languages.
                val title = obj.optString("title", "Playlists")
                val emptyText = obj.optString("emptyText", "")
                // This key ties selection to the node id, for example "nav_list_5_selected_local".
                // With selectedFrom "current", selectedExpr becomes
                // "$current|$nav_list_5_selected_local". The action defaults to the same key as
                // its optimisticStateKey.
                val optimisticKey = "${id}_selected_local"
                val selectedFrom = obj.optString("selectedFrom", obj.optString("selectedKey", "")).normalizeStateRef()
                UiaNode.NavListNode(
                    id = id,
                    weight = weight ?: 1f,
                    visibleWhen = visibleWhen,
                    titleZh = obj.optString("titleZh", title),
                    titleEn = obj.optString("titleEn", title),
                    itemIcon = obj.optString("itemIcon", "music"),
                    itemsExpr = obj.optString("itemsFrom", obj.optString("itemsKey", "\$playlists")).normalizeStateRef(),
                    selectedExpr = if (selectedFrom.isNotEmpty()) "$selectedFrom|$$optimisticKey" else "$$optimisticKey",
                    emptyTextZh = obj.optString("emptyTextZh", emptyText.ifEmpty { "暂无列表" }),
                    emptyTextEn = obj.optString("emptyTextEn", emptyText.ifEmpty { "No items" }),
                    itemLabelField = obj.optString("itemLabelField", "title"),
                    itemValueField = obj.optString("itemValueField", "id"),
                    action = parseAction(
                        obj,
                        defaultAction = "select_item",
                        defaultValueExpr = "@item.${obj.optString("itemValueField", "id")}|@item",
                        defaultOptimisticKey = optimisticKey
                    )
                )
            }
            "table", "data_table" -> {
                val fallbackHeader = obj.optString("fallbackHeader", "Items")
                val emptyTitle = obj.optString("emptyTitle", "")
                val emptySubtitle = obj.optString("emptySubtitle", "")
                val rowValueField = obj.optString("rowValueField", "rawName")
                val onRowClickObj = obj.optJSONObject("onRowClick")
                val rowAction = obj.optString("rowAction", "")
                // An "onRowClick" object takes precedence over a "rowAction" string. With neither,
                // the table has no row action. The rowAction path sets only the action, target and
                // value expression, and for the target it checks "target" before "targetId".
                val rowActionSpec = when {
                    onRowClickObj != null -> parseAction(
                        onRowClickObj,
                        defaultAction = "row_click",
                        defaultValueExpr = "@item.$rowValueField|@item.title"
                    )

                    rowAction.isNotEmpty() -> UiaActionSpec(
                        action = rowAction,
                        targetId = obj.optString("target", obj.optString("targetId", "")),
                        valueExpr = "@item.$rowValueField|@item.title|@item"
                    )

                    else -> null
                }
                // The header and item expressions go through normalizeStateRef. Without
                // "itemsFrom" or "rowsKey", rows come from "$tracks".
                UiaNode.DataTableNode(
                    id = id,
                    weight = weight ?: 1f,
                    visibleWhen = visibleWhen,
                    headerTitleExpr = obj.optString("headerTitleFrom", "").normalizeStateRef(),
                    fallbackHeaderZh = obj.optString("fallbackHeaderZh", fallbackHeader),
                    fallbackHeaderEn = obj.optString("fallbackHeaderEn", fallbackHeader),
                    headerSubtitleExpr = obj.optString("headerSubtitleFrom", "").normalizeStateRef(),
                    countUnitZh = obj.optString("countUnitZh", ""),
                    countUnitEn = obj.optString("countUnitEn", ""),
                    headerActions = parseChildren(obj.optJSONArray("headerActions"), nextId),
                    itemsExpr = obj.optString("itemsFrom", obj.optString("rowsKey", "\$tracks")).normalizeStateRef(),
                    columns = parseColumns(obj.optJSONArray("columns")),
                    activeMatchField = obj.optString("activeMatchField", "title"),
                    activeValueExpr = obj.optString("activeValueFrom", "").normalizeStateRef(),
                    compactHideThresholdDp = obj.optInt("compactHideThresholdDp", 500),
                    emptyIcon = obj.optString("emptyIcon", "music"),
                    emptyTitleZh = obj.optString("emptyTitleZh", emptyTitle.ifEmpty { "当前列表暂无数据" }),
                    emptyTitleEn = obj.optString("emptyTitleEn", emptyTitle.ifEmpty { "No items in current view" }),
                    emptySubtitleZh = obj.optString("emptySubtitleZh", emptySubtitle),
                    emptySubtitleEn = obj.optString("emptySubtitleEn", emptySubtitle),
                    rowAction = rowActionSpec
                )
            }
            "empty_state" -> {
                // The plain title, subtitle and actionText values serve as fallbacks for both
                // language-specific variants.
                val title = obj.optString("title", "")
                val subtitle = obj.optString("subtitle", "")
                val actionText = obj.optString("actionText", "")
                UiaNode.EmptyStateNode(
                    id = id,
                    weight = weight,
                    visibleWhen = visibleWhen,
                    icon = obj.optString("icon", ""),
                    titleZh = obj.optString("titleZh", title),
                    titleEn = obj.optString("titleEn", title),
                    subtitleZh = obj.optString("subtitleZh", subtitle),
                    subtitleEn = obj.optString("subtitleEn", subtitle),
                    actionTextZh = obj.optString("actionTextZh", actionText),
                    actionTextEn = obj.optString("actionTextEn", actionText),
                    action = parseOptionalAction(obj)
                )
            }
            else -> UiaNode.UnknownNode(
                id = id,
                rawType = normalizedType,
                weight = weight,
                visibleWhen = visibleWhen
            )
        }
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped. The shared
     * nextId keeps generated ids counting across siblings and nested levels.
     */
    private fun parseChildren(arr: JSONArray?, nextId: (String) -> String): List<UiaNode> {
        if (arr == null) return emptyList()
        val list = mutableListOf<UiaNode>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(parseNode(obj, nextId))
        }
        return list
    }

    /**
     * Columns without a non-empty "key" are dropped. The title falls back from "title" to "label"
     * to the key itself. widthDp and weight stay null unless their keys are present, and unlike
     * node weights this weight is not checked for being positive.
     */
    private fun parseColumns(arr: JSONArray?): List<UiaColumnSpec> {
        if (arr == null) return emptyList()
        val list = mutableListOf<UiaColumnSpec>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val key = obj.optString("key", "")
            if (key.isEmpty()) continue
            val title = obj.optString("title", obj.optString("label", key))
            list.add(
                UiaColumnSpec(
                    key = key,
                    titleZh = obj.optString("titleZh", title),
                    titleEn = obj.optString("titleEn", title),
                    widthDp = if (obj.has("widthDp")) obj.optInt("widthDp") else null,
                    weight = if (obj.has("weight")) obj.optDouble("weight", 1.0).toFloat() else null,
                    minWidthDp = obj.optInt("minWidthDp", 0),
                    align = obj.optString("align", "start"),
                    mono = obj.optBoolean("mono", false),
                    activeSymbol = obj.optString("activeSymbol", ""),
                    favoriteField = obj.optString("favoriteField", ""),
                    compactSubFields = obj.optJSONArray("compactSubFields")?.let { arr ->
                        buildList {
                            // Empty field names are left out. An absent array gives an empty list.
                            for (j in 0 until arr.length()) {
                                val field = arr.optString(j)
                                if (field.isNotEmpty()) add(field)
                            }
                        }
                    } ?: emptyList()
                )
            )
        }
        return list
    }

    /**
     * The node gets an action only when it has an "action" or "onClick" key. An "onClick" that is
     * not an object still passes this check, and the flat fields on the node are then read.
     */
    private fun parseOptionalAction(obj: JSONObject): UiaActionSpec? {
        if (!obj.has("action") && !obj.has("onClick")) return null
        return parseAction(obj, defaultAction = "click")
    }

    /**
     * A nested "onClick" or "actionSpec" object, in that order, supplies every field, and none are
     * taken from the node itself. Otherwise the same fields are read flat from the node. In both
     * cases "valueFrom" wins over "value", which wins over defaultValueExpr, and showToast
     * defaults to false.
     */
    private fun parseAction(
        obj: JSONObject,
        defaultAction: String,
        defaultValueExpr: String = "",
        defaultClearKey: String = "",
        defaultOptimisticKey: String = ""
    ): UiaActionSpec {
        val clickObj = obj.optJSONObject("onClick") ?: obj.optJSONObject("actionSpec")
        return if (clickObj != null) {
            UiaActionSpec(
                action = clickObj.optString("action", defaultAction),
                targetId = clickObj.optString("targetId", clickObj.optString("target", "")),
                valueExpr = clickObj.optString("valueFrom", clickObj.optString("value", defaultValueExpr)),
                clearInputKey = clickObj.optString("clearInputKey", defaultClearKey),
                optimisticStateKey = clickObj.optString("optimisticStateKey", defaultOptimisticKey),
                showToastOnSuccess = clickObj.optBoolean("showToast", false)
            )
        } else {
            UiaActionSpec(
                action = obj.optString("action", defaultAction),
                targetId = obj.optString("targetId", obj.optString("target", "")),
                valueExpr = obj.optString("valueFrom", obj.optString("value", defaultValueExpr)),
                clearInputKey = obj.optString("clearInputKey", defaultClearKey),
                optimisticStateKey = obj.optString("optimisticStateKey", defaultOptimisticKey),
                showToastOnSuccess = obj.optBoolean("showToast", false)
            )
        }
    }

    // Plain keys get a "$" prefix; references, alternatives and templates stay as they are.
    private fun String.normalizeStateRef(): String {
        // For example, " volume " becomes "$volume", while "@item.id", "$x", "a|b" and "${x}" come
        // back trimmed but otherwise unchanged. Blank input gives an empty string.
        val trimmed = trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("$") || trimmed.startsWith("@") || trimmed.contains("|") || trimmed.contains("\${")) {
            return trimmed
        }
        return "$$trimmed"
    }

    /**
     * Entry order follows JSONObject.keys(), and each value is converted recursively.
     */
    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val valObj = obj.opt(key)
            map[key] = jsonValueToKotlin(valObj)
        }
        return map
    }

    /**
     * Each element is converted with jsonValueToKotlin, so JSON nulls inside the array become
     * Kotlin nulls.
     */
    private fun jsonArrayToList(arr: JSONArray): List<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until arr.length()) {
            val valObj = arr.opt(i)
            list.add(jsonValueToKotlin(valObj))
        }
        return list
    }

    private fun jsonValueToKotlin(v: Any?): Any? {
        // JSONObject.NULL is mapped to a real null, so state maps never hold the org.json
        // sentinel.
        if (v == null || v == JSONObject.NULL) return null
        // Strings, numbers and booleans pass through as the objects org.json produced, while
        // objects and arrays recurse. The recursion goes as deep as the JSON nesting.
        return when (v) {
            is JSONObject -> jsonObjectToMap(v)
            is JSONArray -> jsonArrayToList(v)
            else -> v
        }
    }
}
