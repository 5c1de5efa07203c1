/*
 * Keeps the arguments of one CefBrowserOverlay call so that the same call can be replayed later.
 * The class has the Function2<Composer, Int, Any?> shape, so it can be passed on as the replay
 * callback. When it runs, invoke joins the stored values with the composer and changed value it
 * receives and hands them all to restartCefBrowserOverlay.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.BrowserState
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.VideoScaleMode

/**
 * Holds the arguments of a CefBrowserOverlay call and runs it again with them
 * when its scope is recomposed.
 */
class CefBrowserOverlayRecomposeLambda(
    val browserState: BrowserState,
    val isVisible: Boolean,
    val scaleMode: VideoScaleMode,
    val inputMode: InputInteractionMode,
    val lang: AppLanguage,
    val onSwitchTab: Function1<*, *>,
    val onCloseTab: Function1<*, *>,
    val onNewTab: Function0<*>,
    val onBack: Function0<*>,
    val onForward: Function0<*>,
    val onReload: Function0<*>,
    val onNavigate: Function1<*, *>,
    val onEditingChange: Function1<*, *>,
    val onToggleScale: Function0<*>,
    val onToggleInput: Function0<*>,
    val onFullscreen: Function0<*>,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlagsHigh: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Any?> {

    /**
     * The call is positional, so the order must match restartCefBrowserOverlay's parameters: the
     * stored flags and mask come before the composer and the changed value supplied now.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        restartCefBrowserOverlay(
            browserState, isVisible, scaleMode, inputMode, lang,
            onSwitchTab, onCloseTab, onNewTab, onBack,
            onForward, onReload, onNavigate, onEditingChange,
            onToggleScale, onToggleInput, onFullscreen, modifier,
            changedFlags, changedFlagsHigh, defaultMask, composer, changed
        )
}
