package com.talvora.displaystudio.model.uia

/**
 * Sealed, so a `when` over UiaNode is exhaustive only if it lists all three node types.
 */
sealed interface UiaNode {
    val id: String
    val weight: Float?
    val visibleWhen: String?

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
     * Each English field defaults to its Chinese counterpart, so leaving it out gives both
     * languages the same text.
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
     * Here rawType comes second, before weight, so positional arguments don't line up with the
     * other nodes.
     */
    data class UnknownNode(
        override val id: String,
        val rawType: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
    ) : UiaNode
}
