package com.talvora.displaystudio.model.uia

/**
 * Sealed, so every node kind is one of the nested data classes below, and a `when` over UiaNode
 * can cover them all without an else branch.
 */
sealed interface UiaNode {
    val id: String
    /**
     * Every node type shown defaults this to null, so a null weight is the normal case.
     */
    val weight: Float?
    val visibleWhen: String?

    /** 行容器，按 spacingDp 间距排列 children。 */
    data class RowNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val style: String = "plain",
        val paddingHorizontalDp: Int = 0,
        val paddingVerticalDp: Int = 0,
        val spacingDp: Int = 8,
        val children: List<UiaNode> = emptyList()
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
}
