/*
 * Describes one action; only action is required, and the other fields default to empty strings or
 * false.
 */
package com.talvora.displaystudio.model.uia

data class UiaActionSpec(
    val action: String,
    val targetId: String = "",
    val valueExpr: String = "",
    val clearInputKey: String = "",
    val optimisticStateKey: String = "",
    val showToastOnSuccess: Boolean = false,
)
