/*
 * Two input modes, each with a Chinese or English label.
 */
package com.talvora.displaystudio.model

enum class InputInteractionMode {
    TOUCH,
    MOUSE;

    /**
     * The label is picked by the caller's flag, and MOUSE is labelled as a trackpad.
     */
    fun getDisplayName(isChinese: Boolean): String {
        return when (this) {
            TOUCH -> if (isChinese) "触屏" else "Touch"
            MOUSE -> if (isChinese) "触摸板" else "Trackpad"
        }
    }
}
