package com.talvora.displaystudio.model.uia

/**
 * Sealed, so a `when` over every node type here can be exhaustive without an else branch.
 */
sealed interface UiaNode {

    val id: String
    val weight: Float?
    val visibleWhen: String?

    data class SpacerNode(
        override val id: String,
        override val weight: Float? = null,
        override val visibleWhen: String? = null,
        val widthDp: Int = 0,
        val heightDp: Int = 8,
    ) : UiaNode

    /**
     * Unlike the other nodes, weight defaults to 1f rather than null.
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
     * When omitted, each En text defaults to its Zh counterpart, so a pill given only Zh texts
     * shows the same text for both.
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
}
