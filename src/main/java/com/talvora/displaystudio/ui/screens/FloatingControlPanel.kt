/*
 * Draws the stream tab's bottom dock as one box whose height grows from a 52 dp bar to a 420 dp
 * panel as an animated progress value goes from 0 to 1. FloatingControlPanel collects the target
 * lists, metrics and selected id from DisplayViewModel, resolves the current target and hands
 * everything, with the Animatable and a coroutine scope, to FloatingControlPanelContent.
 * triggerExpand and triggerCollapse notify the caller first and then animate the progress, so the
 * parent's isExpanded flag and the animation move together. FloatingControlBar is the collapsed
 * face; ExpandedControlContent is the open list, whose rows come from ControlTarget item objects
 * built from the lists, the selected id and the view model.
 */
package com.talvora.displaystudio.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import com.talvora.displaystudio.R
import com.talvora.displaystudio.model.ControlTarget
import com.talvora.displaystudio.model.ControlTargetType
import com.talvora.displaystudio.model.StreamConnectionState
import com.talvora.displaystudio.viewmodel.DisplayViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bottom dock of the stream tab: a bar naming the captured display or window that opens into the
 * list of displays and windows the PC can capture.
 */
@Composable
fun FloatingControlPanel(
    viewModel: DisplayViewModel,
    isExpanded: Boolean,
    onExpandClick: () -> Unit,
    onCollapseClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscribes to a view model flow and recomposes this panel whenever that
    // flow emits.
    val displays by viewModel.displayTargets.collectAsState()
    val windows by viewModel.windowTargets.collectAsState()
    val metrics by viewModel.metrics.collectAsState()
    // The selected id is kept as a State object rather than a delegated value because the whole
    // State is passed down to FloatingControlPanelContent. Reading .value below still registers
    // the read here.
    val selectedIdDelegate = viewModel.selectedTargetId.collectAsState()
    // PAUSED counts as connected, so the bar icon stays highlighted while paused; CONNECTING and
    // DISCONNECTED do not.
    val isConnected = metrics.connectionState == StreamConnectionState.STREAMING ||
        metrics.connectionState == StreamConnectionState.PAUSED
    val coroutineScope = rememberCoroutineScope()
    // remember has no key, so isExpanded sets the start value only on first composition. After
    // that, only triggerExpand and triggerCollapse move the progress.
    val expansionProgress = remember { Animatable(if (isExpanded) 1f else 0f) }
    val selectedId = selectedIdDelegate.value
    // Without a selection the first display stands for what is captured.
    val currentSelected = (displays + windows).firstOrNull { it.id == selectedId }
        ?: displays.firstOrNull()
        ?: ControlTarget(id = "", title = "", type = ControlTargetType.DISPLAY)
    // Reading the Animatable's value during composition makes every animation frame recompose this
    // panel and resize the box.
    val progress = expansionProgress.value

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .height(lerp(52.dp, 420.dp, progress))
    ) {
        FloatingControlPanelContent(
            progress = progress,
            currentSelected = currentSelected,
            displays = displays,
            windows = windows,
            isConnected = isConnected,
            onExpand = onExpandClick,
            coroutineScope = coroutineScope,
            expansionProgress = expansionProgress,
            viewModel = viewModel,
            selectedIdDelegate = selectedIdDelegate,
            onCollapse = onCollapseClick,
        )
    }
}

/** Reports the expansion and animates the panel open. */
internal fun triggerExpand(
    onExpand: () -> Unit,
    coroutineScope: CoroutineScope,
    expansionProgress: Animatable<Float, AnimationVector1D>,
) {
    // The caller is told before the animation starts. A later animateTo on the same Animatable
    // cancels this one, so a quick collapse reverses from the current height.
    onExpand()
    coroutineScope.launch { expansionProgress.animateTo(1f, tween(300)) }
}

/** Reports the collapse and animates the panel back to the bar. */
internal fun triggerCollapse(
    onCollapse: () -> Unit,
    coroutineScope: CoroutineScope,
    expansionProgress: Animatable<Float, AnimationVector1D>,
) {
    // Runs in the same order as triggerExpand. The 300 ms tween back to 0 shrinks the box to the
    // 52 dp bar.
    onCollapse()
    coroutineScope.launch { expansionProgress.animateTo(0f, tween(300)) }
}

/** Collapsed bar: the current target and how many displays and windows there are. */
@Composable
internal fun FloatingControlBar(
    currentTarget: ControlTarget,
    targetCount: Int,
    windowCount: Int,
    isConnected: Boolean,
    onExpand: () -> Unit,
) {
    // The whole bar is one click target that expands the panel. fillMaxSize makes it fill the box,
    // which is 52 dp tall at rest.
    Surface(
        onClick = onExpand,
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(26.dp),
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ControlTargetIcon(currentTarget, isConnected)
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = currentTarget.title.ifEmpty { stringResource(R.string.tab_control) },
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows both counts on one line, for example "<display label> 2 · <window label>
                // 5", using the localized section names.
                Text(
                    text = "${stringResource(R.string.control_section_display)} $targetCount · " +
                        "${stringResource(R.string.control_section_window)} $windowCount",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "Expand")
        }
    }
}

/** Expanded panel: banner of the current target, then the display and window sections. */
@Composable
internal fun ExpandedControlContent(
    viewModel: DisplayViewModel,
    currentSelected: ControlTarget,
    displays: List<ControlTarget>,
    windows: List<ControlTarget>,
    selectedTargetId: String,
    isConnected: Boolean,
    onCollapse: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(20.dp),
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.tab_control),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // This button only calls onCollapse; whatever the caller passes decides whether
                // the progress animation runs.
                IconButton(onClick = onCollapse) {
                    Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "Collapse")
                }
            }
            // The list order is fixed: banner, display header, display rows, window header, window
            // rows. Both groups scroll inside the one LazyColumn.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item { ControlTargetBannerItem(currentSelected, isConnected, viewModel).run { invoke() } }
                item { ControlTargetDisplayHeaderItem(displays).run { invoke() } }
                // Rows are keyed by target id so they keep their identity when the list changes.
                // LazyColumn needs keys to be unique across the whole list, so a display and a
                // window must never share an id.
                items(
                    count = displays.size,
                    key = ControlTargetDisplayKeyLookup({ (it as ControlTarget).id }, displays),
                    contentType = ControlTargetDisplayContentTypeLookup(ControlTargetDisplayNullContentType(), displays),
                ) { index ->
                    ControlTargetDisplayItem(displays, selectedTargetId, viewModel).run { invoke(index) }
                }
                // Windows get their own header, then their rows, keyed and typed the same way as
                // the displays.
                item { ControlTargetWindowHeaderItem(windows).run { invoke() } }
                items(
                    count = windows.size,
                    key = ControlTargetWindowKeyLookup({ (it as ControlTarget).id }, windows),
                    contentType = ControlTargetWindowContentTypeLookup(ControlTargetWindowNullContentType(), windows),
                ) { index ->
                    ControlTargetWindowItem(windows, selectedTargetId, viewModel).run { invoke(index) }
                }
            }
        }
    }
}
