/*
 * Shows a consent screen for signing in with a WeChat profile: a scrolling column with a heading,
 * two tappable profile rows and a pair of Allow/Reject buttons, with the shared top bar laid over
 * it. The single piece of local state, selectedProfile, is written by the row click handlers and
 * read only to decide whether the check mark appears. The screen does no navigation itself. Allow,
 * Reject and the top bar's back arrow each call one of the three callbacks passed in, so the
 * caller owns every screen change.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Button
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
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * Takes three separate callbacks, so Reject (onPopBackStack) and the top bar arrow (onBack) can
 * lead to different places even though both leave this screen. The caller wires each one.
 */
@Composable
fun WeChatAuthScreen(
    onGoBindPhone: () -> Unit,
    onPopBackStack: () -> Unit,
    onBack: () -> Unit
) {
    // Held with remember, not rememberSaveable, so the choice resets to DEFAULT on configuration
    // change. It only decides which row shows the check mark, since onGoBindPhone takes no argument.
    var selectedProfile by remember { mutableStateOf(ProfileSelection.DEFAULT) }

    // A Box draws its children in the order they are declared. The AppPageTopBar is declared after
    // the Column, so it is drawn over the top of the scrolling content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGray),
        contentAlignment = Alignment.TopStart
    ) {
        // The horizontal padding is applied after verticalScroll, so it sits inside the scrolling
        // area. The 24dp side inset stays fixed while the content moves vertically.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The Column starts at the very top of the Box, underneath the overlaid top bar. This
            // 110dp gap keeps the heading from being hidden behind the bar.
            Spacer(Modifier.height(110.dp))
            Text(
                text = localized("APP 申请使用"),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(34.dp))
            Text(
                text = localized("你的昵称、头像"),
                color = Color.Black,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(18.dp))
            Text(
                text = localized("你可以选择不同的昵称、头像登录"),
                color = Color(0xFF464646),
                fontSize = 14.sp
            )

            Spacer(Modifier.height(34.dp))
            // The click handler sits on the full-width Row, so a tap anywhere on the avatar, the
            // texts or the empty space selects DEFAULT. Tapping it again while it is already
            // selected writes the same value, and nothing changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedProfile = ProfileSelection.DEFAULT },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    painter = painterResource(R.drawable.img_wechat_auth_avatar_figma),
                    contentDescription = localized("微信头像"),
                    modifier = Modifier.size(55.dp)
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // This literal is shown exactly as written, without going through localized as
                    // the other strings on the screen do.
                    Text(
                        text = "123",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = localized("微信昵称头像"),
                        color = textPlaceholder,
                        fontSize = 16.sp
                    )
                }
                // The check mark is tied only to DEFAULT. The NEW row has no matching check, so
                // once NEW is chosen, no row shows a selection mark.
                if (selectedProfile == ProfileSelection.DEFAULT) {
                    // Color.Unspecified turns off the Icon's default tint, so the drawable keeps
                    // its own colours instead of taking the current content colour. The same
                    // setting is used on the other icons here.
                    Icon(
                        painter = painterResource(R.drawable.ic_wechat_auth_check_figma),
                        contentDescription = localized("已选中"),
                        modifier = Modifier.size(18.dp, 14.dp),
                        tint = Color.Unspecified
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = textPlaceholder
            )
            Spacer(Modifier.height(14.dp))
            // Tapping this row only switches selectedProfile to NEW. It starts no navigation, even
            // though the trailing arrow suggests one.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedProfile = ProfileSelection.NEW },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_wechat_auth_add_figma),
                    contentDescription = localized("新建"),
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = localized("新建昵称头像"),
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                // With a null contentDescription, accessibility services skip this arrow as
                // decoration. The row's text already describes the action.
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = null,
                    modifier = Modifier.size(8.dp, 14.dp),
                    tint = Color.Unspecified
                )
            }

            Spacer(Modifier.weight(1f))
            // navigationBarsPadding adds bottom inset equal to the system navigation bar. This
            // keeps the buttons and the 22dp trailing spacer clear of it on edge-to-edge layouts.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The Allow and Reject buttons share the same 155×60dp size, the 40dp corner
                // radius and zero elevation, so both render flat. They differ only in container
                // colour and in which callback they run. Change both together to keep them
                // matching.
                Button(
                    onClick = onGoBindPhone,
                    modifier = Modifier
                        .width(155.dp)
                        .height(60.dp),
                    shape = RoundedCornerShape(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryAccent,
                        contentColor = textPrimary
                    ),
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 0.dp
                    )
                ) {
                    Text(
                        text = localized("允许"),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(Modifier.height(20.dp))
                // Reject calls onPopBackStack, not onBack, so it can leave through a different
                // route than the top bar's back arrow.
                Button(
                    onClick = onPopBackStack,
                    modifier = Modifier
                        .width(155.dp)
                        .height(60.dp),
                    shape = RoundedCornerShape(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = disabledButton,
                        contentColor = textPrimary
                    ),
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 0.dp
                    )
                ) {
                    Text(
                        text = localized("拒绝"),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(Modifier.height(22.dp))
            }
        }

        // This bar is declared last, so it draws on top of the Column. It lands at the top-left
        // through the Box's TopStart alignment.
        AppPageTopBar(
            title = localized("微信授权"),
            onBack = onBack
        )
    }
}
