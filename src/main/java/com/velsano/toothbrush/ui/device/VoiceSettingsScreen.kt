/*
 * Renders the device voice pack picker in Compose, driven entirely by the uiState flow of
 * DeviceSettingsViewModel. On first composition it asks the view model to reload voice packs, and
 * it turns each new action error into a toast before asking the view model to consume it. Below
 * the top bar it stacks, when needed, a hint bar for loading or load errors, a status card for a
 * running or reported switch, and a list of pack rows. Tapping a row hands that option to
 * setVoicePack, and the row whose normalizedKey equals selectedVoicePackKey is drawn as selected.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.CalendarEmptyBg
import com.velsano.toothbrush.ui.theme.DisabledButton
import com.velsano.toothbrush.ui.theme.PrimaryAccent
import com.velsano.toothbrush.ui.theme.SurfaceWhite
import com.velsano.toothbrush.ui.theme.TextPlaceholder
import com.velsano.toothbrush.ui.theme.TextPrimary

/**
 * Everything visible is read from uiState on each recomposition, and user actions become
 * view-model calls; only the back action is delegated to the caller.
 */
@Composable
fun VoiceSettingsScreen(
    viewModel: DeviceSettingsViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so it runs once each time the screen enters composition rather than on every
    // recomposition, always passing forceRefresh = true.
    LaunchedEffect(Unit) {
        viewModel.loadVoicePacks(forceRefresh = true)
    }

    // Keyed on the message value, so it restarts only when the message changes. The toast is shown
    // before the consume call, and a message equal to the previous key does not fire the effect
    // again.
    LaunchedEffect(uiState.actionErrorMessage) {
        val message = uiState.actionErrorMessage
        if (message != null) {
            context.showLocalizedToast(message)
            viewModel.consumeActionErrorMessage()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray)
    ) {
        DeviceSettingsTopBar(
            title = "语音设置".localized(),
            onBack = onBack,
            bottomPadding = 20.dp
        )

        // A non-null but blank error passes this check, yet the hint bar returns early and draws
        // nothing in that case.
        if (uiState.isVoicePacksLoading || uiState.voicePacksErrorMessage != null) {
            VoiceSettingsHintBar(
                isLoading = uiState.isVoicePacksLoading,
                errorMessage = uiState.voicePacksErrorMessage,
                loadingText = "正在获取设备语音包...".localized(),
                onRetry = { viewModel.loadVoicePacks(forceRefresh = true) },
                onDismiss = { viewModel.dismissVoicePacksError() }
            )
        }

        // A running switch with null or blank status text passes this check, but the card returns
        // early on blank text, so nothing is drawn.
        if (uiState.isVoicePackSwitching || !uiState.voicePackSwitchStatusText.isNullOrBlank()) {
            VoicePackStatusCard(
                statusText = uiState.voicePackSwitchStatusText.orEmpty(),
                progress = uiState.voicePackSwitchProgress
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(SurfaceWhite)
        ) {
            // The index is ignored, so rows follow the list order with no position-based
            // behaviour.
            uiState.availableVoicePacks.forEachIndexed { _, option ->
                val isSelected = uiState.selectedVoicePackKey == option.normalizedKey

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !uiState.isVoicePackSwitching) {
                            viewModel.setVoicePack(option)
                        }
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = option.title,
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f)
                    )

                    // The button only shows state and has no click handler; taps are handled by
                    // the whole row.
                    VoiceLanguageActionButton(isSelected = isSelected)
                }
            }
        }
    }
}

@Composable
private fun VoiceLanguageActionButton(isSelected: Boolean) {
    val backgroundColor = if (isSelected) PrimaryAccent else DisabledButton
    val textColor = if (isSelected) Color.Black else TextPlaceholder

    Box(
        modifier = Modifier
            .size(width = 74.dp, height = 32.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = (if (isSelected) "使用中" else "使用").localized(),
            color = textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun VoiceSettingsHintBar(
    isLoading: Boolean,
    errorMessage: String?,
    loadingText: String,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    // Loading takes priority over an error. If both are set, the loading text and the in-progress
    // label appear, and retry is hidden.
    if (!isLoading && errorMessage.isNullOrBlank()) {
        return
    }

    // The hex colours style the error state; the loading state uses theme colours.
    val backgroundColor = if (isLoading) CalendarEmptyBg else Color(0xFFFFF1EC)
    val textColor = if (isLoading) Color(0xFF6B7280) else Color(0xFFFF632B)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundColor)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (isLoading) loadingText else errorMessage.orEmpty(),
            color = textColor,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )

        if (isLoading) {
            Text(
                text = "加载中".localized(),
                color = textColor,
                fontSize = 13.sp
            )
        } else {
            Text(
                text = "重试".localized(),
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(onClick = onRetry)
            )
            // The spacer keeps the retry and close tap targets apart.
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "关闭".localized(),
                color = Color(0xFF6B7280),
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onDismiss)
            )
        }
    }
}

@Composable
private fun VoicePackStatusCard(
    statusText: String,
    progress: Int?
) {
    // The caller also shows this card while switching with empty text, so this guard is what hides
    // it then.
    if (statusText.isBlank()) {
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceWhite)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(
            text = statusText.localized(),
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // A null progress hides this line. With progress 40 the text becomes "当前进度 40%" before
        // localization, so the lookup key includes the number.
        if (progress != null) {
            Text(
                text = "当前进度 $progress%".localized(),
                color = Color(0xFF6A7282),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}
