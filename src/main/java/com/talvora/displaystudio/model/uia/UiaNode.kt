/*
 * Defines a layout tree as immutable data classes under one sealed interface, so a `when` over
 * UiaNode can list every node type and be checked for completeness by the compiler. Container
 * nodes hold further UiaNode values, in child lists or in SplitPaneNode's left and right panes, so
 * the tree nests to any depth. Leaf nodes carry text pairs, expression strings and optional
 * UiaActionSpec actions. Nothing here evaluates an expression or checks a value. Many English text
 * fields take the matching Chinese field as their default, so leaving out the English text repeats
 * the Chinese one.
 */
package com.talvora.displaystudio.model.uia

/*
 * A node in a UIA layout tree, with the accessors shared by all node types.
 */
sealed interface UiaNode {
    /**
     * Every node type must be given an id, but nothing here checks that ids are unique within a
     * tree.
     */
    val id: String
    /**
     * Most node types default weight to null; DataTableNode, MediaLcdNode, NavListNode and
     * SplitPaneNode default it to 1f.
     */
    val weight: Float?
    val visibleWhen: String?

    data class ColumnNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val paddingHorizontalDp: Int = 0,
        val paddingVerticalDp: Int = 0,
        val spacingDp: Int = 0,
        val fillMaxSize: Boolean = false,
        val scrollable: Boolean = false,
        val children: List<UiaNode> = emptyList(),
    ) : UiaNode

    /** 行容器，按 spacingDp 间距排列 children。 */
    data class RowNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val style: String = "plain",
        val paddingHorizontalDp: Int = 0,
        val paddingVerticalDp: Int = 0,
        val spacingDp: Int = 0,
        val fillMaxWidth: Boolean = false,
        val weightedChildren: Boolean = false,
        val children: List<UiaNode> = emptyList(),
    ) : UiaNode

    /**
     * Unlike the row and column nodes, a card has one uniform padding that defaults to 12 dp. Its
     * contentAlignment is a free string that is not validated here.
     */
    data class CardNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val variant: String = "surface",
        val paddingDp: Int = 12,
        val contentAlignment: String = "top_start",
        val children: List<UiaNode> = emptyList(),
    ) : UiaNode
    /**
     * textEn defaults to textZh when the node is built, so ButtonNode(id = "b", textZh = "播放",
     * action = a) has textEn "播放". A later copy(textZh = ...) keeps the old textEn, because copy
     * passes the current values as defaults. The same applies to every En-defaults-to-Zh field in
     * this file.
     */
    data class ButtonNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val textZh: String,
        val textEn: String = textZh,
        val icon: String = "",
        val variant: String = "solid_accent",
        val compact: Boolean = false,
        val enabledWhen: String? = null,
        val action: UiaActionSpec,
    ) : UiaNode

    /**
     * itemsExpr and columns are the only required fields besides id. headerActions nests further
     * nodes inside the table header. Unlike most nodes, the Zh and En fallback and empty-state
     * texts have separate literal defaults rather than En copying Zh. activeMatchField and
     * activeValueExpr are plain strings paired by name. rowAction is nullable, so a table may have
     * no row action.
     */
    data class DataTableNode(
        override val id: String,
        override val weight: Float? = 1f,
        override val visibleWhen: String? = null,
        val headerTitleExpr: String = "",
        val fallbackHeaderZh: String = "列表",
        val fallbackHeaderEn: String = "Items",
        val headerSubtitleExpr: String = "",
        val countUnitZh: String = "",
        val countUnitEn: String = "",
        val headerActions: List<UiaNode> = emptyList(),
        val itemsExpr: String,
        val columns: List<UiaColumnSpec>,
        val activeMatchField: String = "title",
        val activeValueExpr: String = "",
        val compactHideThresholdDp: Int = 500,
        val emptyIcon: String = "music",
        val emptyTitleZh: String = "当前列表暂无数据",
        val emptyTitleEn: String = "No items in current view",
        val emptySubtitleZh: String = "",
        val emptySubtitleEn: String = "",
        val rowAction: UiaActionSpec? = null,
    ) : UiaNode

    /**
     * thicknessDp is a Float, while the other dp sizes in this file are Int. With both defaults
     * the divider is horizontal and 1 dp thick.
     */
    data class DividerNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val vertical: Boolean = false,
        val thicknessDp: Float = 1f,
    ) : UiaNode

    /**
     * Only titleZh is required. action is nullable and independent of actionTextZh, so a node can
     * carry action text with no action, or an action with empty text.
     */
    data class EmptyStateNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val icon: String = "",
        val titleZh: String,
        val titleEn: String = titleZh,
        val subtitleZh: String = "",
        val subtitleEn: String = subtitleZh,
        val actionTextZh: String = "",
        val actionTextEn: String = actionTextZh,
        val action: UiaActionSpec? = null,
    ) : UiaNode

    /**
     * With the default sizes, the 18 dp icon leaves (34 − 18) / 2 = 8 dp around it on each side
     * inside the 34 dp button. activeIcon and stateExpr both default to empty, so an unset state
     * leaves only icon.
     */
    data class IconButtonNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val icon: String,
        val activeIcon: String = "",
        val stateExpr: String = "",
        val variant: String = "circle_subtle",
        val sizeDp: Int = 34,
        val iconSizeDp: Int = 18,
        val contentDescription: String = "",
        val action: UiaActionSpec,
    ) : UiaNode

    /** 信息横幅 */
    data class InfoBannerNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val icon: String = "chat",
        val labelZh: String,
        val labelEn: String = labelZh,
        val titleExpr: String,
        val fallbackZh: String = "",
        val fallbackEn: String = fallbackZh,
    ) : UiaNode

    /** 文本输入行 */
    data class InputBarNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val inputKey: String = "input_text",
        val defaultValueExpr: String = "",
        val placeholderExpr: String = "",
        val fallbackPlaceholderZh: String = "输入消息...",
        val fallbackPlaceholderEn: String = "Type a message...",
        val submitTextZh: String = "发送",
        val submitTextEn: String = "Send",
        val submitIcon: String = "send",
        val action: UiaActionSpec,
    ) : UiaNode

    /** LCD-style display of the playing media's title and subtitle. */
    data class MediaLcdNode(
        override val id: String,
        override val weight: Float? = 1f,
        override val visibleWhen: String? = null,
        val titleExpr: String = "\$trackTitle|\$trackInfo",
        val fallbackTitleZh: String = "暂无正在播放的内容",
        val fallbackTitleEn: String = "Not Playing",
        val subtitleExpr: String = "\$trackSubtitle",
        val playingExpr: String = "\$isPlaying",
    ) : UiaNode

    /**
     * titleZh defaults to the English word "Playlists", and titleEn copies titleZh, so with
     * neither given both titles are "Playlists". itemLabelField and itemValueField name fields to
     * read from each item of itemsExpr, defaulting to "title" and "id".
     */
    data class NavListNode(
        override val id: String,
        override val weight: Float? = 1f,
        override val visibleWhen: String? = null,
        val titleZh: String = "Playlists",
        val titleEn: String = titleZh,
        val itemIcon: String = "music",
        val itemsExpr: String,
        val selectedExpr: String,
        val emptyTextZh: String = "未解析到歌单",
        val emptyTextEn: String = "No playlists",
        val itemLabelField: String = "title",
        val itemValueField: String = "id",
        val action: UiaActionSpec,
    ) : UiaNode

    /** 分类标题；titleEn 默认与 titleZh 相同。 */
    data class SectionHeaderNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val titleZh: String,
        val titleEn: String = titleZh,
        val countFromExpr: String = ""
    ) : UiaNode

    /** 捷径网格，按 columnsCount 列排列 items。 */
    data class ShortcutGridNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val columnsCount: Int = 3,
        val spacingDp: Int = 8,
        val items: List<UiaNode> = emptyList()
    ) : UiaNode

    /** 滑块，取值范围为 min..max。 */
    data class SliderNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val titleZh: String = "",
        val titleEn: String = titleZh,
        val valueExpr: String,
        val min: Float = 0f,
        val max: Float = 100f,
        val action: UiaActionSpec
    ) : UiaNode

    /**
     * With the defaults, the spacer has width 0 and height 8, which gives an 8 dp vertical gap.
     */
    data class SpacerNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val widthDp: Int = 0,
        val heightDp: Int = 8,
    ) : UiaNode

    /**
     * left and right are single nodes, not lists, and both are required. The default sizes are
     * ordered 112 < 168 < 196 dp, but nothing here checks that minSidebarDp ≤ maxSidebarDp or that
     * sidebarRatio lies in 0..1.
     */
    data class SplitPaneNode(
        override val id: String,
        override val weight: Float? = 1f,
        override val visibleWhen: String? = null,
        val sidebarRatio: Float = 0.34f,
        val minSidebarDp: Int = 112,
        val maxSidebarDp: Int = 168,
        val wideSidebarDp: Int = 196,
        val wideThresholdDp: Int = 560,
        val left: UiaNode,
        val right: UiaNode,
    ) : UiaNode

    /**
     * Has no action. Both Chinese texts are required, and each English text copies its Chinese
     * counterpart when it is left out.
     */
    data class StatusPillNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val stateExpr: String,
        val activeTextZh: String,
        val activeTextEn: String = activeTextZh,
        val inactiveTextZh: String,
        val inactiveTextEn: String = inactiveTextZh,
    ) : UiaNode

    /**
     * Unlike ButtonNode, a switch has no enabledWhen field. stateExpr and action must both be
     * given.
     */
    data class SwitchNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val titleZh: String,
        val titleEn: String = titleZh,
        val subtitleZh: String = "",
        val subtitleEn: String = subtitleZh,
        val stateExpr: String,
        val action: UiaActionSpec,
    ) : UiaNode

    /**
     * Only textExpr is required. The other fields default to 13 sp, not bold, "primary" tone, at
     * most 2 lines, "start" alignment and no monospace.
     */
    data class TextNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val textExpr: String,
        val fallbackZh: String = "",
        val fallbackEn: String = fallbackZh,
        val fontSizeSp: Float = 13f,
        val bold: Boolean = false,
        val tone: String = "primary",
        val maxLines: Int = 2,
        val align: String = "start",
        val mono: Boolean = false,
    ) : UiaNode

    /**
     * rawType is declared second, before weight, so positional construction differs from every
     * other node type. The node carries no children or content beyond id, weight, visibleWhen and
     * rawType.
     */
    data class UnknownNode(
        override val id: String,
        val rawType: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
    ) : UiaNode
}
