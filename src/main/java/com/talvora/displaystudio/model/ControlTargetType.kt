/*
 * The two kinds of target a ControlTarget can carry in its type field.
 */
package com.talvora.displaystudio.model

enum class ControlTargetType {
    DISPLAY, WINDOW
}
