/*
 * Picks what a UIA workspace shows for a document that may not exist yet, and turns a layout tree
 * into Compose widgets. UiaDocumentWorkspace checks the document in a fixed order. No document
 * gives a spinner. A disconnected or offline status, or a missing layout, gives a retry screen.
 * Anything else passes the root layout node to UiaNodeAssembler. UiaNodeAssembler drops nodes
 * whose visibleWhen check fails and hands each remaining node to the widget composable for its
 * subtype, with colors, language and conditions coming from the shared UiaRenderContext.
 */
package com.talvora.displaystudio.ui.uia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.uia.UiaDocument
import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.widgets.UiaButton
import com.talvora.displaystudio.ui.uia.widgets.UiaColumn
import com.talvora.displaystudio.ui.uia.widgets.UiaDivider
import com.talvora.displaystudio.ui.uia.widgets.UiaEmptyState
import com.talvora.displaystudio.ui.uia.widgets.UiaIconButton
import com.talvora.displaystudio.ui.uia.widgets.UiaInfoBanner
import com.talvora.displaystudio.ui.uia.widgets.UiaInputBar
import com.talvora.displaystudio.ui.uia.widgets.UiaMediaLcdCard
import com.talvora.displaystudio.ui.uia.widgets.UiaNavList
import com.talvora.displaystudio.ui.uia.widgets.UiaRow
import com.talvora.displaystudio.ui.uia.widgets.UiaSectionHeader
import com.talvora.displaystudio.ui.uia.widgets.UiaSliderRow
import com.talvora.displaystudio.ui.uia.widgets.UiaShortcutGrid
import com.talvora.displaystudio.ui.uia.widgets.UiaSpacer
import com.talvora.displaystudio.ui.uia.widgets.UiaSplitPane
import com.talvora.displaystudio.ui.uia.widgets.UiaStatusPill
import com.talvora.displaystudio.ui.uia.widgets.UiaSwitchRow
import com.talvora.displaystudio.ui.uia.widgets.UiaText
import com.talvora.displaystudio.ui.uia.widgets.UiaCard
import com.talvora.displaystudio.ui.uia.widgets.UiaDataTable
import com.talvora.displaystudio.util.AppStrings

/** 根据文档状态显示加载中、离线提示或渲染 UIA 布局 */
@Composable
fun UiaDocumentWorkspace(
    document: UiaDocument?,
    appDisplayName: String,
    appIconName: String,
    ctx: UiaRenderContext,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Branch order matters. The null check comes first so the later branches can read the
    // document's fields. A null layout is caught by the second branch, so the else branch only
    // runs when there is a layout to render.
    when {
        document == null -> {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shown while no document has arrived. Nothing here retries, so this screen stays
                // until the caller passes a non-null document.
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = ctx.accentColor,
                    strokeWidth = 2.5.dp
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    AppStrings.uiaAppsWaitingJson(ctx.lang),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }
        }
        // Status is compared against these exact lowercase strings, so any other status with a
        // layout present falls through to rendering. A document with status "connected" but a null
        // layout still gets the offline screen.
        document.status == "disconnected" || document.status == "offline" || document.layout == null -> {
            // Each offline string falls back to a built-in message that names the app when the
            // document leaves it empty. For example, with appDisplayName "Player" and an empty
            // offlineTitleEn, the English title becomes "Player is not running".
            val titleZh = document.offlineTitleZh.ifEmpty { "未检测到 $appDisplayName 正在运行" }
            val titleEn = document.offlineTitleEn.ifEmpty { "$appDisplayName is not running" }
            val descZh = document.offlineDescZh.ifEmpty {
                "请在电脑端启动 $appDisplayName，UIA 引擎将自动同步页面与控制项"
            }
            val descEn = document.offlineDescEn.ifEmpty {
                "Launch $appDisplayName on your PC to sync interactive controls"
            }
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The document's own icon name wins. An empty one falls back to appIconName before
                // the lookup in UiaIconRegistry.
                Icon(
                    UiaIconRegistry.resolve(
                        document.iconName.ifEmpty { appIconName }
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = ctx.accentColor
                )
                Spacer(Modifier.height(10.dp))
                // Both language variants go to ctx.text, with the Chinese string first and the
                // English one second, the same order used for the description and the retry label.
                Text(
                    ctx.text(titleZh, titleEn),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    ctx.text(descZh, descEn),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))
                // Retry only calls the caller's onRefresh. This screen changes only when the
                // caller supplies a different document.
                Button(
                    onClick = onRefresh,
                    colors = ButtonDefaults.buttonColors(containerColor = ctx.accentColor),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(
                        ctx.text("重新检测", "Retry"),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        else -> {
            // The caller's modifier is kept and fillMaxSize is added after it, so the root node
            // fills the workspace.
            UiaNodeAssembler(
                node = document.layout,
                ctx = ctx,
                modifier = modifier.fillMaxSize()
            )
        }
    }
}

@Composable
fun UiaNodeAssembler(node: UiaNode, ctx: UiaRenderContext, modifier: Modifier = Modifier) {
    // Visibility is checked before key, so a hidden node creates no group and its widget
    // composable is never called.
    if (!ctx.evalCondition(node.visibleWhen)) return
    // key(node.id) ties each widget's remembered state to the node id instead of its position, so
    // that state follows the node when siblings are added, removed or reordered.
    key(node.id) {
        // Each subtype maps to exactly one widget. The spacer is the one widget that gets no ctx,
        // and UnknownNode renders nothing, so unrecognized nodes leave no trace in the layout.
        when (node) {
            is UiaNode.ColumnNode -> UiaColumn(node, ctx, modifier)
            is UiaNode.RowNode -> UiaRow(node, ctx, modifier)
            is UiaNode.CardNode -> UiaCard(node, ctx, modifier)
            is UiaNode.SplitPaneNode -> UiaSplitPane(node, ctx, modifier)
            is UiaNode.DividerNode -> UiaDivider(node, ctx, modifier)
            is UiaNode.SpacerNode -> UiaSpacer(node, modifier)
            is UiaNode.EmptyStateNode -> UiaEmptyState(node, ctx, modifier)
            is UiaNode.TextNode -> UiaText(node, ctx, modifier)
            is UiaNode.SectionHeaderNode -> UiaSectionHeader(node, ctx, modifier)
            is UiaNode.StatusPillNode -> UiaStatusPill(node, ctx, modifier)
            is UiaNode.InfoBannerNode -> UiaInfoBanner(node, ctx, modifier)
            is UiaNode.MediaLcdNode -> UiaMediaLcdCard(node, ctx, modifier)
            is UiaNode.ButtonNode -> UiaButton(node, ctx, modifier)
            is UiaNode.IconButtonNode -> UiaIconButton(node, ctx, modifier)
            is UiaNode.InputBarNode -> UiaInputBar(node, ctx, modifier)
            is UiaNode.SwitchNode -> UiaSwitchRow(node, ctx, modifier)
            is UiaNode.SliderNode -> UiaSliderRow(node, ctx, modifier)
            is UiaNode.NavListNode -> UiaNavList(node, ctx, modifier)
            is UiaNode.DataTableNode -> UiaDataTable(node, ctx, modifier)
            is UiaNode.ShortcutGridNode -> UiaShortcutGrid(node, ctx, modifier)
            is UiaNode.UnknownNode -> Unit
        }
    }
}
