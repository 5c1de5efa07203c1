package com.talvora.displaystudio.model.uia

/**
 * Sealed, so a when over UiaNode can be exhaustive without an else, and adding a node type makes
 * every such when fail to compile until it handles the new type.
 */
sealed interface UiaNode {
    val id: String
    /**
     * Both node types default this to null unless a value is passed.
     */
    val weight: Float?
    val visibleWhen: String?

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

}
