package com.talvora.displaystudio.model.uia

/**
 * Being sealed, a when over UiaNode can be exhaustive without an else branch.
 */
sealed interface UiaNode {
    val id: String
    val weight: Float?
    val visibleWhen: String?

    data class DividerNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val vertical: Boolean = false,
        val thicknessDp: Float = 1f,
    ) : UiaNode

    /**
     * Each English field defaults to its Chinese counterpart, so a node given only Chinese text
     * shows that same text in English.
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
     * Only the action has no default, so every icon button needs one; otherwise a 34dp button
     * holds an 18dp icon.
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
}
