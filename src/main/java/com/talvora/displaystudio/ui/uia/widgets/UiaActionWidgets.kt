/*
 * Renders the interactive UIA nodes (plain and compact buttons, icon buttons, a text input bar, a
 * switch row and a slider row) as Compose widgets. Each widget reads its values through the
 * UiaRenderContext and reports user input back through context.trigger with the node's action. The
 * input bar, switch and slider also pass the value as explicitValue. Visible text is picked from
 * paired Zh/En fields by context.text. The input bar keeps its typed text in context.localState
 * under the node's inputKey, so that text belongs to the render context and not to the composable.
 * Variant strings pick among fixed styles built from context.accentColor and the Material theme.
 */
package com.talvora.displaystudio.ui.uia.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvora.displaystudio.model.uia.UiaNode
import com.talvora.displaystudio.ui.uia.UiaIconRegistry
import com.talvora.displaystudio.ui.uia.UiaRenderContext

/**
 * Draws one of two layouts. A compact node gets a hand-built clickable Row with an optional 13dp
 * icon. Any other node gets a Material Button.
 */
@Composable
fun UiaButton(
    node: UiaNode.ButtonNode,
    context: UiaRenderContext,
    modifier: Modifier = Modifier
) {
    val label = context.text(node.textZh, node.textEn)
    // enabledWhen gates both the click handler and the disabled styling in each layout.
    val enabled = context.evalCondition(node.enabledWhen)
    if (node.compact) {
        // Only "subtle" and "outline" are recognised here. Any other variant string, including an
        // empty one, gets the accent fill and white content.
        val bg = when (node.variant) {
            "subtle" -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f)
            "outline" -> Color.Transparent
            else -> context.accentColor
        }
        val fg = when (node.variant) {
            "subtle", "outline" -> MaterialTheme.colorScheme.onSurface
            else -> Color.White
        }
        val shape = RoundedCornerShape(8.dp)
        Row(
            modifier = modifier
                .clip(shape)
                .background(if (enabled) bg else bg.copy(alpha = 0.4f))
                .then(
                    if (node.variant == "outline" || node.variant == "subtle") {
                        // Only the outline and subtle variants get the faint 1dp border, drawn
                        // with the same 8dp shape as the clip.
                        Modifier.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f), shape)
                    } else Modifier
                )
                .clickable(enabled = enabled, onClick = { context.trigger(node.action) })
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (node.icon.isNotEmpty()) {
                Icon(
                    imageVector = UiaIconRegistry.resolve(node.icon),
                    contentDescription = label,
                    modifier = Modifier.size(13.dp),
                    tint = fg,
                )
            }
            Text(
                text = label,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = fg,
            )
        }
        // Returning early keeps the Material Button below from being composed as well for a
        // compact node.
        return
    }

    // In this layout only "subtle" changes the colors, so an "outline" node is drawn with the
    // accent fill here, unlike in the compact layout.
    Button(
        onClick = { context.trigger(node.action) },
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (node.variant == "subtle") MaterialTheme.colorScheme.surfaceVariant else context.accentColor,
            contentColor = if (node.variant == "subtle") MaterialTheme.colorScheme.onSurface else Color.White,
        ),
    ) {
        // The icon and its 6dp gap are left out when no icon name is given, so the label is not
        // offset.
        if (node.icon.isNotEmpty()) {
            Icon(
                imageVector = UiaIconRegistry.resolve(node.icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
        }
        Text(text = label, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun UiaIconButton(
    node: UiaNode.IconButtonNode,
    context: UiaRenderContext,
    modifier: Modifier = Modifier
) {
    // An empty stateExpr short-circuits, so resolveBoolean is not called and the button counts as
    // inactive.
    val isActive = node.stateExpr.isNotEmpty() && context.resolveBoolean(node.stateExpr)
    // The icon is swapped only when the node is active and supplies an activeIcon. Otherwise the
    // base icon stays.
    val iconName = if (isActive && node.activeIcon.isNotEmpty()) {
        node.activeIcon
    } else {
        node.icon
    }
    val icon = UiaIconRegistry.resolve(iconName)

    // The variant string picks one of three fixed styles, and any unrecognised value falls through
    // to the plain circle.
    when (node.variant) {
        "circle_gradient" -> {
            // A fixed-size circle filled with a vertical gradient from accentColor to
            // accentColorDark. Being active changes only which icon is shown, since the tint is
            // always white.
            Box(
                modifier = modifier
                    .size(node.sizeDp.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            listOf(context.accentColor, context.accentColorDark),
                        ),
                    )
                    .clickable { context.trigger(node.action) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = node.contentDescription,
                    modifier = Modifier.size(node.iconSizeDp.dp),
                    tint = Color.White,
                )
            }
        }
        "rounded_subtle" -> {
            // This box takes its size from the padding around the icon, not from sizeDp. When
            // active, the icon is tinted with the accent even if an activeIcon was also swapped
            // in.
            val shape = RoundedCornerShape(8.dp)
            Box(
                modifier = modifier
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f))
                    .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f), shape)
                    .clickable { context.trigger(node.action) }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = node.contentDescription,
                    modifier = Modifier.size(node.iconSizeDp.dp),
                    tint = if (isActive) context.accentColor else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        else -> {
            Box(
                modifier = modifier
                    .size(node.sizeDp.dp)
                    .clip(CircleShape)
                    .background((if (context.isDark) Color.White else Color.Black).copy(alpha = if (context.isDark) 0.08f else 0.06f))
                    .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f), CircleShape)
                    .clickable { context.trigger(node.action) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = node.contentDescription,
                    modifier = Modifier.size(node.iconSizeDp.dp),
                    tint = if (isActive && node.activeIcon.isEmpty()) {
                        context.accentColor
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
        }
    }
}

@Composable
fun UiaInputBar(
    node: UiaNode.InputBarNode,
    context: UiaRenderContext,
    modifier: Modifier = Modifier
) {
    // The default is resolved again on every composition. Because it is an effect key, a change in
    // its result runs the seeding effect again.
    val defaultValue = context.resolveString(node.defaultValueExpr)
    // Seed the input with its default value unless it already has one.
    LaunchedEffect(context.appId, node.inputKey, defaultValue) {
        // Seeding happens only when the key is absent and the default is non-empty. If the user
        // has cleared the field, the key still holds "", so the default is not put back.
        if (!context.localState.containsKey(node.inputKey) && defaultValue.isNotEmpty()) {
            context.localState[node.inputKey] = defaultValue
        }
    }
    // A missing key, or a value that is not a String, shows as empty text.
    val current = context.localState[node.inputKey] as? String ?: ""
    // When placeholderExpr resolves to an empty string, the fixed bilingual fallback placeholder
    // is used instead.
    val placeholder = context.resolveString(node.placeholderExpr).ifEmpty {
        context.text(node.fallbackPlaceholderZh, node.fallbackPlaceholderEn)
    }
    val submitText = context.text(node.submitTextZh, node.submitTextEn)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = current,
            onValueChange = { context.localState[node.inputKey] = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(placeholder, fontSize = 13.sp) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = {
                if (current.isNotBlank()) {
                    // The send key triggers the action only for non-blank text. The text is passed
                    // as is, and the field is not cleared.
                    context.trigger(node.action, explicitValue = current)
                }
            }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = context.accentColor,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
            ),
        )
        // The button is disabled for blank text, and the click handler also checks the text, so a
        // blank value never reaches trigger from either the button or the keyboard.
        Button(
            onClick = {
                if (current.isNotBlank()) {
                    context.trigger(node.action, explicitValue = current)
                }
            },
            enabled = current.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = context.accentColor),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // The submit icon and its 4dp gap are drawn only when an icon name is given.
            if (node.submitIcon.isNotEmpty()) {
                Icon(
                    UiaIconRegistry.resolve(node.submitIcon),
                    submitText,
                    Modifier.size(16.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(4.dp))
            }
            Text(
                text = submitText,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
fun UiaSwitchRow(
    node: UiaNode.SwitchNode,
    context: UiaRenderContext,
    modifier: Modifier = Modifier
) {
    // The switch position always comes from stateExpr. Toggling only sends "true" or "false" as
    // explicitValue, so the switch moves only once stateExpr resolves to the new value.
    val checked = context.resolveBoolean(node.stateExpr)
    val title = context.text(node.titleZh, node.titleEn)
    val subtitle = context.text(node.subtitleZh, node.subtitleEn)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            // An empty subtitle drops both the text and its 2dp spacer, which keeps a title-only
            // row compact.
            if (subtitle.isNotEmpty()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(subtitle, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = { context.trigger(node.action, explicitValue = it.toString()) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = context.accentColor,
            ),
        )
    }
}

@Composable
fun UiaSliderRow(
    node: UiaNode.SliderNode,
    context: UiaRenderContext,
    modifier: Modifier = Modifier
) {
    // The value falls back to node.min when it cannot be resolved and is then clamped. With min 0
    // and max 100, a resolved 130 shows as 100.
    val value = context.resolveFloat(node.valueExpr, node.min).coerceIn(node.min, node.max)
    // Keying remember on the resolved value resets the local drag position whenever the external
    // value changes. While dragging, only this local copy moves.
    var local by remember(value) { mutableFloatStateOf(value) }
    val title = context.text(node.titleZh, node.titleEn)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
    ) {
        // With an empty title, the whole header is skipped, including the numeric readout.
        if (title.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(title, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                // toInt truncates, so a position of 42.7 reads as "42".
                Text(local.toInt().toString(), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Slider(
            value = local,
            onValueChange = { local = it },
            onValueChangeFinished = { context.trigger(node.action, explicitValue = local.toInt().toString()) },
            valueRange = node.min..node.max,
            colors = SliderDefaults.colors(
                thumbColor = context.accentColor,
                activeTrackColor = context.accentColor,
            ),
        )
    }
}
