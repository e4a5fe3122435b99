/*
 * Builds the screen that lists the third-party accounts that can be linked, and lets the user bind
 * or unbind each one. The caller supplies the bound flags, which only change each card's status
 * text, and the show flags, which decide whether a card appears at all. Tapping a card hands the
 * action to the caller through its callback. Google is the one exception: when it is already
 * bound, tapping it first opens a confirmation sheet that this screen draws above the list. The
 * sheet's visibility is the only state the screen holds itself.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.DisabledButton
import com.velsano.toothbrush.ui.theme.PrimaryAccent
import com.velsano.toothbrush.ui.theme.TextHint
import com.velsano.toothbrush.ui.theme.TextPrimary

/**
 * Holds no binding state. The caller owns the bound flags and must recompose with new values once
 * a bind or unbind finishes.
 */
@Composable
fun ThirdPartyAccountsScreen(
    isWeChatBound: Boolean,
    isGoogleBound: Boolean,
    isFacebookBound: Boolean,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    showWeChat: Boolean = true,
    showGoogle: Boolean = true,
    showFacebook: Boolean = true,
    onWeChatBindClick: () -> Unit = {},
    onGoogleBindClick: () -> Unit = {},
    onFacebookBindClick: () -> Unit = {}
) {
    // Kept with remember rather than rememberSaveable, so an open sheet closes on configuration
    // change. Only the Google card sets it.
    var showGoogleUnbindDialog by remember { mutableStateOf(false) }
    // The outer Box lets the confirmation sheet be stacked over the whole column rather than
    // placed inside it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            MyTopBar(
                title = localized("第三方账号"),
                onBack = onNavigateBack
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A false show flag removes the card from the layout, and the spacedBy gap between
                // cards closes up with it.
                if (showWeChat) {
                    ThirdPartyAccountCard(
                        iconRes = R.drawable.ic_wechat,
                        label = localized("微信"),
                        value = if (isWeChatBound) localized("已绑定") else localized("未绑定"),
                        onClick = onWeChatBindClick
                    )
                }
                // onGoogleBindClick is used both for binding and for a confirmed unbind, so the
                // caller has to tell which one it is from isGoogleBound.
                if (showGoogle) {
                    ThirdPartyAccountCard(
                        iconRes = R.drawable.ic_login_google_other_icon_figma,
                        label = "Google",
                        value = if (isGoogleBound) localized("已绑定") else localized("未绑定"),
                        onClick = {
                            // A bound account asks for confirmation before unbinding
                            if (isGoogleBound) showGoogleUnbindDialog = true else onGoogleBindClick()
                        }
                    )
                }
                if (showFacebook) {
                    ThirdPartyAccountCard(
                        iconRes = R.drawable.ic_login_facebook_other_icon_figma,
                        label = "Facebook",
                        value = if (isFacebookBound) localized("已绑定") else localized("未绑定"),
                        onClick = onFacebookBindClick
                    )
                }
            }
        }
        // This sits after the Column in the same Box, so it is drawn on top of the cards. Cancel
        // only hides the sheet. Confirm hides it first and then calls the caller's handler, so the
        // sheet is already gone when that handler runs.
        if (showGoogleUnbindDialog) {
            ThirdPartyConfirmUnbindSheet(
                providerName = "Google",
                onCancel = { showGoogleUnbindDialog = false },
                onConfirm = {
                    showGoogleUnbindDialog = false
                    onGoogleBindClick()
                }
            )
        }
    }
}

/**
 * One tappable row showing an icon, a name, a status text and a trailing arrow. It has no state
 * and no logic of its own.
 */
@Composable
private fun ThirdPartyAccountCard(
    iconRes: Int,
    label: String,
    value: String,
    onClick: () -> Unit
) {
    SettingsCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = label,
                color = Color(0xFF0A0A0A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 24.sp
            )
            // This weighted spacer takes up all free width, which pushes the status text and the
            // arrow to the end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = value,
                color = TextHint,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.width(16.dp))
            Icon(
                painter = painterResource(R.drawable.ic_my_row_arrow_figma),
                contentDescription = null,
                modifier = Modifier.size(width = 8.dp, height = 14.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * A bottom sheet over a dimming backdrop that asks the user to confirm unbinding providerName.
 * Both buttons report back through callbacks, and the caller decides whether the sheet stays
 * visible.
 */
@Composable
private fun ThirdPartyConfirmUnbindSheet(
    providerName: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Fills the whole screen so the backdrop color covers the content underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    color = Color(0xFFF1F1F1),
                    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                )
                .padding(start = 26.dp, top = 53.dp, end = 26.dp, bottom = 34.dp)
                .navigationBarsPadding()
        ) {
            Text(
                text = localized("确认解绑$providerName?"),
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            )
            Spacer(modifier = Modifier.height(47.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row's width equally after the
                // 15dp gap.
                ThirdPartySheetButton(
                    text = localized("取消"),
                    backgroundColor = DisabledButton,
                    onClick = onCancel,
                    modifier = Modifier.weight(1f)
                )
                ThirdPartySheetButton(
                    text = localized("确定"),
                    backgroundColor = PrimaryAccent,
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * A fixed-height pill with centered text. Its width comes from the modifier the caller passes in.
 */
@Composable
private fun ThirdPartySheetButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(60.dp)
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(40.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = TextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
    }
}
