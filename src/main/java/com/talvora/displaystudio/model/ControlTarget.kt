/*
 * Immutable record of one display or window target, tagged by type; optional fields default to
 * empty strings, false or null.
 */
package com.talvora.displaystudio.model

data class ControlTarget(
    val id: String,
    val title: String,
    val type: ControlTargetType,
    val subtitle: String = "",
    val resolution: String = "",
    val processName: String = "",
    val isPrimary: Boolean = false,
    val isMinimized: Boolean = false,
    val hwnd: Long? = null,
    val monitorIndex: Int? = null
)
