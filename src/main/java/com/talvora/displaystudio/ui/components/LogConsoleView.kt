/*
 * Draws a draggable, collapsible overlay console that lists the log lines collected from AppLogger
 * and remembers its screen position through OverlayPositionStore. The position is held as two
 * pixel offsets applied by the offset modifier. A saved pair of exactly (0, 0) is read as "nothing
 * saved" and replaced by a default near the bottom-left. Each layout pass measures the box, works
 * out its base position without the drag offset, and clamps the offset to the screen. Drags clamp
 * against that same base and size, and save only when the gesture ends or is cancelled. An
 * orientation change reloads the saved offset and clears the base so the next layout recomputes
 * it.
 */
package com.talvora.displaystudio.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.util.AppLogger
import com.talvora.displaystudio.util.OverlayPositionStore
import kotlin.math.roundToInt

/**
 * The caller's modifier is applied before the drag offset, so any padding or alignment it adds
 * moves the base position that the clamping later subtracts out.
 */
@Composable
fun LogConsoleView(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Starts expanded on every new composition; unlike the position, it is never saved.
    val isExpanded = remember { mutableStateOf(true) }

    // Calcul des coordonnées de position du composant
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Screen size is converted from configuration dp to pixels because offsets and layout
    // coordinates are in pixels, e.g. 540 dp at density 2 gives 1080 px.
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }

    // Position par défaut (en pixels)
    val defaultInitialX = with(density) { 16.dp.toPx() }
    // Puts the console 260 dp above the bottom edge, but at least 16 dp from the top: an 800 dp
    // screen gives 540 dp, while a 200 dp screen would give -60 and is raised to 16 dp.
    val defaultInitialY = with(density) { (configuration.screenHeightDp - 260).coerceAtLeast(16).dp.toPx() }

    // Charger position sauvegardée
    val savedOffset = remember { OverlayPositionStore.getLogOffset(context) }

    // A console that was really dragged to offset (0, 0) therefore reopens at the default
    // position. These remember calls have no keys, so later reloads happen only in the orientation
    // effect below.
    val offsetX = remember { mutableFloatStateOf(if (savedOffset.first == 0f && savedOffset.second == 0f) defaultInitialX else savedOffset.first) }
    val offsetY = remember { mutableFloatStateOf(if (savedOffset.first == 0f && savedOffset.second == 0f) defaultInitialY else savedOffset.second) }

    // Stays null until the first layout pass; while it is null, the drag handler clamps against
    // Offset.Zero.
    val initialPositionInRoot = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    // Stays zero until measured, and the clamping in onGloballyPositioned is skipped while either
    // side is zero.
    val componentSize = remember { mutableStateOf(IntSize.Zero) }

    // Réinitialiser proprement la position si l'orientation de l'écran change, tout en gardant la console clampée
    androidx.compose.runtime.LaunchedEffect(configuration.orientation) {
        // Reads the store again instead of reusing savedOffset, so positions saved after the first
        // composition (drag end, clamping, reset) are picked up. The effect also runs once on
        // first composition and sets the same values again.
        val currentSavedOffset = OverlayPositionStore.getLogOffset(context)
        offsetX.floatValue = if (currentSavedOffset.first == 0f && currentSavedOffset.second == 0f) defaultInitialX else currentSavedOffset.first
        offsetY.floatValue = if (currentSavedOffset.first == 0f && currentSavedOffset.second == 0f) defaultInitialY else currentSavedOffset.second

        // Réinitialiser la position de base car le layout racine va changer de dimensions après la rotation
        initialPositionInRoot.value = null
    }

    // Each new emission recomposes the view with the full list.
    val logs by AppLogger.logsFlow.collectAsState()
    val listState = rememberLazyListState()

    // Auto-scroll vers le bas quand de nouveaux logs arrivent
    androidx.compose.runtime.LaunchedEffect(logs.size) {
        // Keyed on the count, so it runs whenever the size changes, including the shrink after
        // CLEAR. The empty check avoids scrolling to index -1. A new list of the same length does
        // not scroll.
        if (logs.isNotEmpty()) {
            listState.animateScrollToItem(logs.size - 1)
        }
    }

    // This outer Box carries the offset, measurement and drag handling; the Column inside is what
    // is drawn.
    Box(
        modifier = modifier
            // Before onGloballyPositioned, so the position it reads includes the drag offset.
            .offset { androidx.compose.ui.unit.IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
            .onGloballyPositioned { coordinates ->
                componentSize.value = coordinates.size

                // Calculer la position de base du composant (sans l'offset de glissement)
                val absolutePos = coordinates.positionInRoot()
                // The base is where the box would sit with zero offset: root position (50, 700)
                // minus offset (16, 540) gives (34, 160).
                val base = androidx.compose.ui.geometry.Offset(
                    absolutePos.x - offsetX.floatValue,
                    absolutePos.y - offsetY.floatValue
                )
                initialPositionInRoot.value = base

                // Contraindre l'offset actuel s'il sort de l'écran (ex: échelle d'orientation)
                val currentWidth = componentSize.value.width
                val currentHeight = componentSize.value.height

                // Skips the passes before a real size exists, which would otherwise give bounds
                // based on a zero-sized box.
                if (currentWidth > 0 && currentHeight > 0) {
                    // The offset bounds keep the box's left and top edges at or inside 0 in root
                    // coordinates.
                    val minX = -base.x
                    // With a 1080 px screen, base.x 0 and a 720 px wide box, the X range is 0 to
                    // 360.
                    val maxX = screenWidthPx - base.x - currentWidth
                    val minY = -base.y
                    val maxY = screenHeightPx - base.y - currentHeight

                    // Si la console est plus grande que l'écran, elle est calée sur le bord haut/gauche
                    var nextX = minX
                    // These defaults are used only when the box is bigger than the screen on an
                    // axis, which pins it to the top or left edge.
                    var nextY = minY

                    // coerceIn throws when max is below min, so it is called only when the range
                    // is valid.
                    if (maxX >= minX) {
                        nextX = offsetX.floatValue.coerceIn(minX, maxX)
                    }
                    if (maxY >= minY) {
                        nextY = offsetY.floatValue.coerceIn(minY, maxY)
                    }

                    // The value is written back and saved only when clamping changed it. The write
                    // triggers another layout, where the values now match, so the loop stops
                    // there.
                    if (nextX != offsetX.floatValue || nextY != offsetY.floatValue) {
                        offsetX.floatValue = nextX
                        offsetY.floatValue = nextY
                        OverlayPositionStore.saveLogOffset(context, nextX, nextY)
                    }
                }
            }
            .pointerInput(screenWidthPx, screenHeightPx, configuration.orientation) {
                // The keys restart the gesture detector when the screen size or orientation
                // changes, so the drag lambda gets the new screenWidthPx and screenHeightPx
                // values. During a drag, the offset moves by each delta and is clamped live, using
                // the same bounds formula as the layout pass.
                detectDragGestures(
                    onDragEnd = {
                        // Sauvegarde uniquement quand l'utilisateur lâche le glissement
                        OverlayPositionStore.saveLogOffset(context, offsetX.floatValue, offsetY.floatValue)
                    },
                    onDragCancel = {
                        OverlayPositionStore.saveLogOffset(context, offsetX.floatValue, offsetY.floatValue)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()

                        val base = initialPositionInRoot.value ?: androidx.compose.ui.geometry.Offset.Zero
                        val newX = offsetX.floatValue + dragAmount.x
                        val newY = offsetY.floatValue + dragAmount.y

                        val currentWidth = componentSize.value.width
                        val currentHeight = componentSize.value.height

                        val minX = -base.x
                        val maxX = screenWidthPx - base.x - currentWidth
                        val minY = -base.y
                        val maxY = screenHeightPx - base.y - currentHeight

                        val clampedX = if (maxX >= minX) newX.coerceIn(minX, maxX) else newX
                        val clampedY = if (maxY >= minY) newY.coerceIn(minY, maxY) else newY

                        offsetX.floatValue = clampedX
                        offsetY.floatValue = clampedY
                        // Pas de sauvegarde ici
                    }
                )
            }
    ) {
        // Construction de la Console
        Column(
            modifier = Modifier
                .width(360.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xEE0B1220)) // Fond sombre semi-transparent
                .border(1.dp, Color(0x3300E5FF), RoundedCornerShape(12.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // -- Barre d'outils au-dessus de la console --
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the current list size, so it drops to zero right after CLEAR if
                    // the logger empties its flow.
                    Text(
                        text = "CONSOLE LOGS (${logs.size})",
                        color = Color(0xFF00E5FF),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Bouton de réinitialisation de la position
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x3378909C))
                            .clickable {
                                // Reset saves the non-zero default rather than (0, 0). The next
                                // layout pass still clamps it if the default falls off-screen.
                                offsetX.floatValue = defaultInitialX
                                offsetY.floatValue = defaultInitialY
                                OverlayPositionStore.saveLogOffset(context, defaultInitialX, defaultInitialY)
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "RESET",
                            color = Color(0xFFCFD8DC), // gris clair
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    // Bouton de nettoyage
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x33FF5252)) // Fond rouge léger
                            .clickable {
                                // The view does not clear its own list; it empties only once
                                // AppLogger emits a new list.
                                AppLogger.clear()
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "CLEAR",
                            color = Color(0xFFFF8A80), // Rouge clair
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    // Bouton Collapse / Expand
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x3300E5FF))
                            .clickable {
                                // Expanding or collapsing changes the box's height, so the next
                                // layout pass may push a console near the bottom back up and save
                                // that clamped position.
                                isExpanded.value = !isExpanded.value
                            }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // The label names the action the button will perform, not the current
                        // state.
                        Text(
                            text = if (isExpanded.value) "HIDE" else "SHOW",
                            color = Color(0xFF00E5FF),
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            // -- Affichage animé de la liste des logs --
            AnimatedVisibility(
                visible = isExpanded.value,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Affichage de la liste verticale de logs avec scroll auto
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x88000000))
                            .padding(6.dp),
                        state = listState
                    ) {
                        // Items use positional keys, so rows are matched by index rather than by
                        // content.
                        items(logs) { logStr ->
                            Text(
                                text = logStr,
                                color = when {
                                    // The first match wins, so a line containing both "[E]" and
                                    // "SPS" is shown red. The markers are matched anywhere in the
                                    // line, not only at its start.
                                    logStr.contains("[E]") -> Color(0xFFFF5252) // Erreur - Rouge
                                    logStr.contains("[W]") -> Color(0xFFFFD600) // Avertissement - Or
                                    // Lines with these markers and no "[E]" or "[W]" are shown
                                    // green.
                                    logStr.contains("SPS") || logStr.contains("IDR") -> Color(0xFF00E676) // Info technique - Vert
                                    else -> Color(0xFFB0BEC5) // Info normal - Gris/Blanc
                                },
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = 13.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
