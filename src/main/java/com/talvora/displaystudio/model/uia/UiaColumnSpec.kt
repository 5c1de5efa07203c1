/*
 * Describes one table column; only key and titleZh are required.
 */
package com.talvora.displaystudio.model.uia

data class UiaColumnSpec(
    val key: String,
    val titleZh: String,
    val titleEn: String = titleZh,
    val widthDp: Int? = null,
    val weight: Float? = null,
    val minWidthDp: Int = 0,
    val align: String = "start",
    val mono: Boolean = false,
    val activeSymbol: String = "",
    val favoriteField: String = "",
    val compactSubFields: List<String> = emptyList(),
)
