/*
 * Shows the message notification settings as three switches, for activity, system and shared
 * messages, on a gray full-screen background below a top bar. The screen keeps no state of its
 * own. Each switch reads its value from uiState.notifySettings and passes every toggle straight to
 * its callback. All three switches are disabled, and a spinner is shown, while uiState reports
 * loading or saving. A pending toastMessage is shown once, then reported back through
 * onToastShown.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * Because the switches are controlled by uiState, a toggle only moves a switch after the caller
 * feeds an updated uiState back in. The default values let the screen render with no state holder,
 * as the preview does.
 */
@Composable
fun MessageSettingsScreen(
    onBack: () -> Unit,
    uiState: MessageSettingsUiState = MessageSettingsUiState(),
    onActivityMessagesChanged: (Boolean) -> Unit = {},
    onSystemMessagesChanged: (Boolean) -> Unit = {},
    onSharedMessagesChanged: (Boolean) -> Unit = {},
    onToastShown: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Keyed on toastMessage, this effect reruns only when the message value changes. A null
    // message returns early and does not call onToastShown. The same non-null message set twice in
    // a row shows one toast unless it passes through null in between.
    LaunchedEffect(uiState.toastMessage) {
        val message = uiState.toastMessage ?: return@LaunchedEffect
        showLocalizedToast(context, message)
        onToastShown()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MyTopBar(
                title = localized("消息设置"),
                onBack = onBack
            )

            // weight(1f) gives this column all the height left below the top bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(12.dp))

                SettingsCard {
                    // Each switch uses the same condition, enabled only when neither isLoading nor
                    // isSaving is true. So while a load or save is in progress, no toggle reaches
                    // the callbacks.
                    SettingsRow(
                        title = localized("活动消息"),
                        showArrow = false,
                        trailingContent = {
                            CustomSwitch(
                                checked = uiState.notifySettings.enableActivity,
                                enabled = !uiState.isLoading && !uiState.isSaving,
                                onCheckedChange = onActivityMessagesChanged
                            )
                        }
                    )
                    SettingsRowDivider()
                    SettingsRow(
                        title = localized("系统消息"),
                        showArrow = false,
                        trailingContent = {
                            CustomSwitch(
                                checked = uiState.notifySettings.enableSystem,
                                enabled = !uiState.isLoading && !uiState.isSaving,
                                onCheckedChange = onSystemMessagesChanged
                            )
                        }
                    )
                    SettingsRowDivider()
                    SettingsRow(
                        title = localized("共享消息"),
                        showArrow = false,
                        trailingContent = {
                            CustomSwitch(
                                checked = uiState.notifySettings.enableShare,
                                enabled = !uiState.isLoading && !uiState.isSaving,
                                onCheckedChange = onSharedMessagesChanged
                            )
                        }
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // This uses the same flags that disable the switches. The spinner is therefore
                // visible exactly while the switches cannot be used.
                if (uiState.isLoading || uiState.isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(horizontal = 4.dp, vertical = 0.dp)
                            .size(24.dp),
                        color = textPrimary
                    )
                }
            }
        }
    }
}

/**
 * The thumb is white in both states, so only the track color shows on or off: linkAccent when
 * checked and textPlaceholder when unchecked. The transparent unchecked border removes the outline
 * Material 3 draws by default.
 */
@Composable
private fun CustomSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = linkAccent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = textPlaceholder,
            uncheckedBorderColor = Color.Transparent
        )
    )
}

@Preview(showBackground = true)
@Composable
private fun MessageSettingsScreenPreview() {
    // The preview renders with a default MessageSettingsUiState and no-op callbacks, so toggling a
    // switch here does not change it.
    MessageSettingsScreen(onBack = {}, uiState = MessageSettingsUiState())
}
