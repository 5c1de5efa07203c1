/*
 * Adapts plain parameters to the holder-based VideoOverlayBody. Values it only reads are wrapped
 * with rememberUpdatedState, and the two it writes are wrapped in CallbackState, which sends
 * writes to callbacks. A new VideoOverlayBody is built on each recomposition and invoked at once
 * in the receiving BoxScope, so nothing in it outlives the call.
 */
package com.talvora.displaystudio.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.AppTab
import com.talvora.displaystudio.model.BrowserState
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.StreamMetrics
import com.talvora.displaystudio.viewmodel.DisplayViewModel

/**
 * Landscape overlay over the video (browser overlay, or the player's top and control bars), drawn
 * by VideoOverlayBody. Values come in plain and are handed on as State holders; writes the
 * content makes go back through editingAddress and onOverlayVisibleChange.
 */
@Composable
fun BoxScope.VideoOverlayContent(
    isLandscape: Boolean,
    showBrowser: Boolean,
    lang: AppLanguage,
    onToggleFullscreen: () -> Unit,
    isMediaSource: Boolean,
    currentTab: AppTab,
    browserState: BrowserState,
    overlayVisible: Boolean,
    metrics: StreamMetrics,
    inputMode: InputInteractionMode,
    viewModel: DisplayViewModel,
    editingAddress: (Boolean) -> Unit,
    isPlaying: Boolean,
    onOverlayVisibleChange: (Boolean) -> Unit = {}
) {
    // The editing holder always reads false, since only its writes reach the caller. With the
    // default onOverlayVisibleChange, a write of true does nothing and the overlay stays as
    // passed.
    VideoOverlayBody(
        isLandscape,
        showBrowser,
        lang,
        onToggleFullscreen,
        isMediaSource,
        rememberUpdatedState(currentTab),
        rememberUpdatedState(browserState),
        CallbackState(overlayVisible, onOverlayVisibleChange),
        rememberUpdatedState(metrics),
        rememberUpdatedState(inputMode),
        viewModel,
        CallbackState(false, editingAddress),
        rememberUpdatedState(isPlaying)
    ).invoke(this)
}

/** Reads as the value it was given; a write goes to onChange, whose owner holds the real state. */
private class CallbackState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * A read after a write still returns the value given, for example false after setting true,
     * until the caller recomposes with a new one.
     */
    override var value: T
        get() = current
        set(value) = onChange(value)

    /**
     * With component1 and component2, destructuring yields the current value and the write
     * callback.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}
