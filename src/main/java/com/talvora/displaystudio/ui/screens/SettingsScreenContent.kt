/*
 * Renders the settings section that switches remote input between absolute touchscreen mapping and
 * relative trackpad movement. It reads the current AppSettings through the State, so a change to
 * language or input mode recomposes the header, the mode description and the two selection pills.
 * Tapping a pill passes the chosen mode and the Context to the view model's setInputMode. The
 * highlighted pill then follows from the updated settings rather than from any local state.
 */
package com.talvora.displaystudio.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvora.displaystudio.model.AppSettings
import com.talvora.displaystudio.util.AppStrings
import com.talvora.displaystudio.viewmodel.DisplayViewModel

@Composable
fun ColumnScope.SettingsScreenContent(
    settings: State<AppSettings>,
    viewModel: DisplayViewModel,
    context: Context
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
          // Every label here is picked by checking AppStrings.isChinese on the stored language, so
          // all the section's text switches together when the language setting changes.
          val header = if (AppStrings.isChinese(settings.value.language)) "反向控制与交互模式" else "Reverse Control & Input Mode"
        Text(header, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        // Any input mode other than TOUCH falls to the else branch and shows the trackpad
        // description, in either language.
        val instructionText = if (AppStrings.isChinese(settings.value.language)) {
            if (settings.value.inputMode == com.talvora.displaystudio.model.InputInteractionMode.TOUCH) {
                "触屏模式：触控点绝对映射到桌面位置，支持多点触控与原生手势。"
            } else {
                "触摸板模式：手指滑动产生鼠标相对位移，支持轻触单击、双击拖拽、双指滚轮与双指轻触右键。"
            }
        } else {
            if (settings.value.inputMode == com.talvora.displaystudio.model.InputInteractionMode.TOUCH) {
                "Touchscreen Mode: Absolute screen position mapping with multi-touch."
            } else {
                "Trackpad Mode: Relative cursor movement, tap to click, double-tap drag, two-finger scroll and right click."
            }
        }
        Text(instructionText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp)
        
        // Both pills take weight(1f), so they split the width left after the 8 dp gap equally. Top
        // alignment keeps their tops level if one label wraps to more lines.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selected flag is derived from the stored mode, so the highlight moves only after
            // setInputMode has updated the settings State.
            LanguagePill(
                label = if (AppStrings.isChinese(settings.value.language)) "触屏 (绝对映射)" else "Touchscreen",
                selected = settings.value.inputMode == com.talvora.displaystudio.model.InputInteractionMode.TOUCH,
                onClick = { viewModel.setInputMode(context, com.talvora.displaystudio.model.InputInteractionMode.TOUCH) },
                modifier = Modifier.weight(1f)
            )
            LanguagePill(
                label = if (AppStrings.isChinese(settings.value.language)) "触摸板 (相对位移)" else "Trackpad",
                selected = settings.value.inputMode == com.talvora.displaystudio.model.InputInteractionMode.MOUSE,
                onClick = { viewModel.setInputMode(context, com.talvora.displaystudio.model.InputInteractionMode.MOUSE) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
