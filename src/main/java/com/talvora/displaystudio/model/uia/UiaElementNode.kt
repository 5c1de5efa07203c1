/*
 * Immutable data types for an element-tree page. A node carries its own style, action, artwork and
 * child nodes, so a whole page is one tree from a single root. Defaults let a page omit any field
 * except id and type.
 */
package com.talvora.displaystudio.model.uia

/**
 * One node of an element-tree page; text fields are null when the page leaves them out.
 */
data class UiaElementNode(
    val id: String,
    val type: String,
    val label: String? = null,
    val value: String? = null,
    val placeholder: String? = null,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val icon: String? = null,
    val artwork: UiaArtwork? = null,
    val style: UiaElementStyle? = null,
    val action: UiaElementAction? = null,
    val children: List<UiaElementNode> = emptyList(),
)

/**
 * Colors stay as unparsed hex strings, and both shadow values default to 0.
 */
data class UiaElementStyle(
    val variant: String? = null,
    val prominent: Boolean = false,
    val tintHex: String? = null,
    val backgroundHex: String? = null,
    val foregroundHex: String? = null,
    val shadowOpacity: Float = 0f,
    val shadowRadius: Float = 0f,
)

/**
 * Defaults to press when no type is given.
 */
data class UiaElementAction(
    val type: String = "press",
)

data class UiaArtwork(
    val url: String? = null,
    val tintHex: String? = null,
)
