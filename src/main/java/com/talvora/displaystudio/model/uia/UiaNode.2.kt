package com.talvora.displaystudio.model.uia

/**
 * Sealed, so a when over UiaNode stays exhaustive, and adding a node type makes every such when
 * handle it.
 */
sealed interface UiaNode {
    val id: String
    /**
     * Nullable here, but DataTableNode defaults it to 1f rather than null.
     */
    val weight: Float?
    val visibleWhen: String?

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
}
