/*
 * Shows a confirmation screen for a device factory reset, with the confirm button held disabled
 * until the view model reports it ready. The screen collects uiState from DeviceSettingsViewModel
 * and starts the model's countdown once on entry. It then redraws the button label, enabled state
 * and colours from factoryResetCountdown and factoryResetReady whenever the state flow emits. The
 * top bar and the pill-shaped bottom button are public composables taking plain parameters.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

@Composable
fun FactoryResetScreen(
    viewModel: DeviceSettingsViewModel,
    onBack: () -> Unit = {},
    onFactoryReset: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each emission of uiState recomposes the screen, which is how the button label ticks down and
    // the button unlocks.
    val uiState by viewModel.uiState.collectAsState()

    // The Unit key runs this block once when the screen enters composition, not on every
    // recomposition; leaving and reopening the screen runs it again.
    LaunchedEffect(Unit) {
        viewModel.startFactoryResetCountdown()
    }

    AppScreen(modifier = modifier) {
        DeviceSettingsTopBar(
            title = localized("恢复出厂设置"),
            onBack = onBack,
        )

        // Weight gives this column the space left after the top bar, the button and the bottom
        // spacer, which keeps the button at the bottom of the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(76.dp))

            Image(
                painter = painterResource(id = R.drawable.ic_factory_reset),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
            )

            Spacer(modifier = Modifier.height(29.dp))

            Text(
                text = localized("此操作将从应用中删除本设备，设备中的设置\n和数据将被清空，是否继续?"),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 25.sp,
            )
        }

        // The label is built before it is passed to localized, so each countdown value gives its
        // own string, for example a countdown of 3 gives "3s后确定"; once ready, the fixed confirm
        // text is used.
        DeviceSettingsBottomButton(
            text = localized(
                if (uiState.factoryResetReady) "确定" else "${uiState.factoryResetCountdown}s后确定"
            ),
            enabled = uiState.factoryResetReady,
            onClick = {
                if (uiState.factoryResetReady) {
                    onFactoryReset()
                }
            },
            enabledColor = primaryAccent,
            disabledColor = disabledButton,
            textColor = if (uiState.factoryResetReady) textPrimary else textHint,
        )

        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Stacks the shared page bar above a fixed gap; bottomPadding defaults to 99dp and sets where the
 * page content begins below the bar.
 */
@Composable
fun DeviceSettingsTopBar(
    title: String,
    onBack: () -> Unit,
    bottomPadding: Dp = 99.dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppPageTopBar(
            title = title,
            onBack = onBack,
        )
        Spacer(modifier = Modifier.height(bottomPadding))
    }
}

@Composable
fun DeviceSettingsBottomButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    enabledColor: Color,
    disabledColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    // Padding comes before clip and background, so the 18dp side margins stay outside the coloured
    // shape. Clip comes before background and clickable, so both the fill and the press ripple
    // take the rounded shape. A 40dp radius on a 60dp-high box exceeds half the height (30dp), so
    // the ends are fully round. When enabled is false, taps are ignored and disabledColor fills
    // the shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(if (enabled) enabledColor else disabledColor)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}
