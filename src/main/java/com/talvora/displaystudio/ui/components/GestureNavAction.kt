/*
 * Names the three actions a navigation gesture can trigger.
 */
package com.talvora.displaystudio.ui.components

enum class GestureNavAction { BACK, FORWARD, CLOSE_TAB }
