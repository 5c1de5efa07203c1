package com.talvora.displaystudio.model.uia

/*
 * A node in a UIA layout tree, with the accessors shared by all node types.
 */
sealed interface UiaNode {
    val id: String
    /**
     * Every node type defaults weight to null.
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

    data class RowNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val paddingHorizontalDp: Int = 0,
        val paddingVerticalDp: Int = 0,
        val spacingDp: Int = 0,
        val fillMaxWidth: Boolean = false,
        val weightedChildren: Boolean = false,
        val children: List<UiaNode> = emptyList(),
    ) : UiaNode

    /**
     * A card with no arguments besides id gets the "surface" variant, 12 dp padding and top_start
     * alignment.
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
     * When textEn is omitted it takes the value of textZh, so a button built with only a Chinese
     * label still has a non-empty English one. The action has no default and must always be given.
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

}
