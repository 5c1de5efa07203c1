/*
 * Renders the browser controls as one animated panel whose contents come straight from
 * BrowserState. Every action goes back through callbacks, and no browser logic runs here. The only
 * local state is the address field's editing flag and typed text. Focus switches the field from
 * the active tab's URL to the typed text, and Go hands that text to onNavigate and drops focus,
 * which ends editing. The file also holds the chip shared by the landscape overlays and a function
 * that reruns the overlay from a recorded argument list.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppLanguage
import com.talvora.displaystudio.model.BrowserState
import com.talvora.displaystudio.model.InputInteractionMode
import com.talvora.displaystudio.model.VideoScaleMode
import com.talvora.displaystudio.util.AppStrings

/**
 * Landscape overlay for the PC's browser (CEF) source: the tab strip (switch, close, new tab) and
 * a navigation row with back, forward, reload, the address field, scale mode, input mode and the
 * fullscreen toggle. Tab callbacks receive the tab's id. Address editing is reported through
 * onEditingChange, so the caller can keep the overlay from auto-hiding meanwhile.
 */
@Composable
fun CefBrowserOverlay(
    browserState: BrowserState,
    isVisible: Boolean,
    scaleMode: VideoScaleMode,
    inputMode: InputInteractionMode,
    lang: AppLanguage,
    onSwitchTab: (Int) -> Unit,
    onCloseTab: (Int) -> Unit,
    onNewTab: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onNavigate: (String) -> Unit,
    onEditingChange: (Boolean) -> Unit,
    onToggleScale: () -> Unit,
    onToggleInput: () -> Unit,
    onFullscreen: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null when activeId matches no tab, for example with an empty tab list, and the address field
    // then shows an empty string.
    val activeTab = browserState.tabs.firstOrNull { it.id == browserState.activeId }
    val focusManager = LocalFocusManager.current
    // While the field has focus it shows what is typed; otherwise it follows the active tab's URL.
    var isEditing by remember { mutableStateOf(false) }
    // Kept between edits but replaced by the current URL each time the field gains focus, so stale
    // text never reappears.
    var typedUrl by remember { mutableStateOf("") }

    // Both slides move by the full content height upward, so the panel enters from the top edge
    // and leaves through it. isEditing and typedUrl are remembered outside this block, so hiding
    // the panel does not reset them.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier.fillMaxWidth(),
        enter = fadeIn() + slideInVertically { -it },
        exit = fadeOut() + slideOutVertically { -it }
    ) {
        // The gradient runs from 0.85 black at the top to 0.55 at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Black.copy(alpha = 0.55f))))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // ── Tab strip ──
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed by tab id, so a row keeps its identity when tabs move. Ids must be unique,
                // since LazyRow rejects duplicate keys.
                items(browserState.tabs, key = { it.id }) { tab ->
                    val isActive = tab.id == browserState.activeId
                    // The 200 dp cap, together with the title's weight without fill, lets a short
                    // title shrink the chip. A long title is cut with an ellipsis and the close
                    // icon stays visible. The whole chip switches tab through a SwitchTabAction
                    // built from the callback and this tab.
                    Row(
                        modifier = Modifier
                            .widthIn(max = 200.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = if (isActive) 0.28f else 0.10f))
                            .clickable(onClick = SwitchTabAction(onSwitchTab, tab))
                            .padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // While the tab loads, a 10 dp spinner and a 6 dp gap come before the
                        // title.
                        if (tab.isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(10.dp), color = Color.White, strokeWidth = 1.5.dp)
                            Box(modifier = Modifier.size(6.dp))
                        }
                        // A blank title, including one of only spaces, falls back to the tab's
                        // URL.
                        Text(
                            text = tab.title.ifBlank { tab.url },
                            color = Color.White.copy(alpha = if (isActive) 1f else 0.7f),
                            fontSize = 12.sp,
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        // The icon has its own clickable inside the chip's, so a tap on it goes to
                        // CloseTabAction and does not also switch tab. The last padding shrinks
                        // the drawn glyph inside the 18 dp target.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.7f),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .size(18.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .clickable(onClick = CloseTabAction(onCloseTab, tab))
                                .padding(2.dp)
                        )
                    }
                }
                // The new-tab button is the strip's last item under a fixed key, so it scrolls
                // with the tabs.
                item(key = "new_tab", content = newTabButtonContent(onNewTab))
            }

            // ── Navigation row ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Disabled buttons ignore taps. Because the icon's tint is set explicitly, the
                // dimming to 0.3 alpha is done here by hand.
                IconButton(onClick = onBack, enabled = browserState.canGoBack, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White.copy(alpha = if (browserState.canGoBack) 1f else 0.3f))
                }
                IconButton(onClick = onForward, enabled = browserState.canGoForward, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, tint = Color.White.copy(alpha = if (browserState.canGoForward) 1f else 0.3f))
                }
                // Reload stays enabled. While the page loads, a spinner replaces the icon, and a
                // tap still calls onReload.
                IconButton(onClick = onReload, modifier = Modifier.size(36.dp)) {
                    if (browserState.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White)
                    }
                }
                // When not editing, the field mirrors the active tab, and typing cannot happen
                // without focus. Go passes typedUrl as typed, untrimmed, then clears focus, which
                // ends editing through onFocusChanged. The field then shows the active tab's URL
                // again, which stays the old one until browserState reports the navigation.
                BasicTextField(
                    value = if (isEditing) typedUrl else activeTab?.url.orEmpty(),
                    onValueChange = { typedUrl = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                    cursorBrush = SolidColor(Color.White),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = {
                        onNavigate(typedUrl)
                        focusManager.clearFocus()
                    }),
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.14f))
                        .onFocusChanged { focus ->
                            if (focus.isFocused != isEditing) {
                                // Editing starts from the URL shown, so a tap does not clear it.
                                if (focus.isFocused) typedUrl = activeTab?.url.orEmpty()
                                // typedUrl is filled before isEditing flips, so the first editing
                                // frame already shows the URL. The comparison also skips the
                                // unfocused report that arrives when the field is first composed,
                                // so onEditingChange is only called on real changes.
                                isEditing = focus.isFocused
                                onEditingChange(focus.isFocused)
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                )
                // Both chips show the current mode's name and only report taps. The input mode
                // takes a Chinese-or-not flag from AppStrings rather than the language itself.
                OverlayChip(text = scaleMode.getShortName(lang), onClick = onToggleScale)
                OverlayChip(text = inputMode.getDisplayName(AppStrings.isChinese(lang)), onClick = onToggleInput)
                // This button only calls onFullscreen, and the caller decides what toggling means.
                IconButton(onClick = onFullscreen, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, tint = Color.White)
                }
            }
        }
    }
}

/** Small translucent text button used by the landscape overlays. */
@Composable
internal fun OverlayChip(text: String, onClick: () -> Unit, highlighted: Boolean = false) {
    // Clip comes before background and clickable so the ripple follows the rounded shape. Padding
    // after clickable makes the whole chip, not just the text, the tap target. highlighted only
    // changes the background.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (highlighted) Color(0xFF00B0FF).copy(alpha = 0.35f) else Color.White.copy(alpha = 0.15f))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Runs CefBrowserOverlay again with the arguments CefBrowserOverlayRecomposeLambda recorded. The
 * recorded change and default masks are not needed here: the call is made through the composable
 * lambda's own (Composer, Int) entry, which recomputes them.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartCefBrowserOverlay(
    browserState: BrowserState, isVisible: Boolean, scaleMode: VideoScaleMode,
    inputMode: InputInteractionMode, lang: AppLanguage,
    onSwitchTab: Function1<*, *>, onCloseTab: Function1<*, *>,
    onNewTab: Function0<*>, onBack: Function0<*>, onForward: Function0<*>, onReload: Function0<*>,
    onNavigate: Function1<*, *>, onEditingChange: Function1<*, *>,
    onToggleScale: Function0<*>, onToggleInput: Function0<*>, onFullscreen: Function0<*>, modifier: Modifier,
    changedFlags: Int, changedFlagsHigh: Int, defaultMask: Int, composer: Composer, changed: Int
): Any? {
    // The Function0 arguments are wrapped in new lambdas so each fits () -> Unit whatever it
    // returns. The Function1 ones are cast to their typed forms without a check, so a wrong
    // parameter type only shows when that callback runs.
    val content: @Composable () -> Unit = {
        CefBrowserOverlay(
            browserState, isVisible, scaleMode, inputMode, lang,
            onSwitchTab as (Int) -> Unit, onCloseTab as (Int) -> Unit,
            { onNewTab() }, { onBack() }, { onForward() }, { onReload() },
            onNavigate as (String) -> Unit, onEditingChange as (Boolean) -> Unit,
            { onToggleScale() }, { onToggleInput() }, { onFullscreen() }, modifier
        )
    }
    // The given composer and changed value, with its lowest bit set, are passed straight on, and
    // whatever the call returns is returned.
    return (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
