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
    val state: BrowserState,
    val flag: Boolean,
    val videoScaleMode: VideoScaleMode,
    val inputInteractionMode: InputInteractionMode,
    val language: AppLanguage,
    val firstValueCallback: Function1<*, *>,
    val secondValueCallback: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val thirdValueCallback: Function1<*, *>,
    val fourthValueCallback: Function1<*, *>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlagsHigh: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Each call reruns the overlay with the arguments captured at the original call. Only the
     * composer and the changed value come from the recomposition; changedFlags, changedFlagsHigh
     * and defaultMask stay as first recorded, so a new instance is needed whenever any argument
     * differs.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        restartCefBrowserOverlay(
            state, flag, videoScaleMode, inputInteractionMode, language,
            firstValueCallback, secondValueCallback, firstAction, secondAction,
            thirdAction, fourthAction, thirdValueCallback, fourthValueCallback,
            fifthAction, sixthAction, seventhAction, modifier,
            changedFlags, changedFlagsHigh, defaultMask, composer, changed
        )
}
