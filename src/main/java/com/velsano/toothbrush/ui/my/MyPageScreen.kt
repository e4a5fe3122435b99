/*
 * Builds the "My" tab screen in Compose as a scrollable column holding a title, a profile card and
 * three grouped settings cards. Apart from the scroll position, the screen keeps no state of its
 * own. Every tap is passed to a lambda supplied by the caller, and each of these defaults to doing
 * nothing, so the caller decides all navigation. The two Boolean flags hide the voice-control row
 * and the region row. ProfileSummaryCard lays a circular avatar over the left edge of a white
 * rounded card, and pads the card's text far enough from the start to clear it.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.AvatarBorderGreen
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.DisabledButton
import com.velsano.toothbrush.ui.theme.TextHint
import com.velsano.toothbrush.ui.theme.TextPrimary

/** 「我的」页面：资料卡片与设置入口 */
@Composable
fun MyPageScreen(
    userNickname: String,
    userId: String,
    userAvatarUri: String? = null,
    modifier: Modifier = Modifier,
    onNavigateToAccountSettings: () -> Unit = {},
    onNavigateToDeviceSharing: () -> Unit = {},
    onNavigateToVoiceControl: () -> Unit = {},
    onRegionClick: () -> Unit = {},
    onLanguageClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    showVoiceControl: Boolean = true,
    showRegionSettings: Boolean = true,
) {
    // The gray background covers the full screen, including behind the status bar, because only
    // the inner Column applies statusBarsPadding.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 10dp horizontal padding comes after verticalScroll, so it insets the scrolled
        // content rather than the scroll viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp),
        ) {
            // The title sits in a fixed 44dp bar, 18dp below the status bar. Its 15dp side padding
            // adds to the outer 10dp, so the text starts 25dp from the screen edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 18.dp, end = 15.dp)
                    .height(44.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = localized("我的"),
                    color = Color.Black,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 32.sp,
                )
            }

            Spacer(Modifier.height(22.dp))

            ProfileSummaryCard(
                nickname = userNickname,
                userId = userId,
                avatarUri = userAvatarUri,
                onClick = onNavigateToAccountSettings,
            )

            Spacer(Modifier.height(18.dp))
            // Device sharing is always listed here, so this card holds one row or, when
            // showVoiceControl is true, two.
            SettingsCard {
                SettingsRow(
                    title = localized("共享设备"),
                    iconRes = R.drawable.ic_share_device,
                    iconTint = Color.Unspecified,
                    onClick = onNavigateToDeviceSharing,
                )
                if (showVoiceControl) {
                    SettingsRow(
                        title = localized("语音控制"),
                        iconRes = R.drawable.ic_voice_control,
                        iconTint = Color.Unspecified,
                        onClick = onNavigateToVoiceControl,
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            SettingsCard {
                // When showRegionSettings is false, this card holds only the language row.
                if (showRegionSettings) {
                    SettingsRow(title = localized("地区设置"), iconRes = R.drawable.ic_region, iconTint = Color.Unspecified, onClick = onRegionClick)
                }
                SettingsRow(title = localized("语言选择"), iconRes = R.drawable.ic_language, iconTint = Color.Unspecified, onClick = onLanguageClick)
            }
            Spacer(Modifier.height(18.dp))
            SettingsCard {
                SettingsRow(title = localized("关于"), iconRes = R.drawable.ic_about, iconTint = Color.Unspecified, onClick = onAboutClick)
            }
            // The trailing spacer leaves 24dp of scrollable space below the last card.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws the tappable profile card with a circular avatar placed over its left edge, and shows the
 * nickname and ID beside the avatar.
 */
@Composable
private fun ProfileSummaryCard(
    nickname: String,
    userId: String,
    avatarUri: String?,
    onClick: () -> Unit,
) {
    // Children of this 80dp Box are stacked in order, so the avatar declared after the card is
    // drawn on top of it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is clipped before clickable is applied, so the press indication follows the
        // 24dp rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 90dp start padding clears the 77dp avatar. Shifted 1dp left, the avatar ends at
            // 76dp, which leaves a 14dp gap before the text.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 90.dp, top = 12.dp, end = 21.dp, bottom = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the arrow does not use, which
                // keeps the arrow pinned to the end.
                Column(modifier = Modifier.weight(1f)) {
                    // An empty or whitespace-only nickname is replaced by the localized label, so
                    // the first line is not left blank.
                    Text(
                        text = nickname.ifBlank { localized("昵称：") },
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "ID：$userId",
                        color = TextHint,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp,
                    )
                }
                // The arrow is decorative, so its null contentDescription keeps accessibility
                // services from announcing it. Color.Unspecified leaves the drawable's own colors
                // untouched.
                Icon(
                    painter = painterResource(R.drawable.ic_my_row_arrow_figma),
                    contentDescription = null,
                    modifier = Modifier.size(width = 8.dp, height = 14.dp),
                    tint = Color.Unspecified,
                )
            }
        }

        // Avatar circle overlapping the card's left edge
        Box(
            modifier = Modifier
                .size(77.dp)
                .offset(x = (-1).dp)
                .clip(CircleShape)
                .background(DisabledButton)
                .border(3.dp, AvatarBorderGreen, CircleShape)
                .align(Alignment.CenterStart),
            contentAlignment = Alignment.Center,
        ) {
            // An image is requested only for a non-null, non-blank URI. Otherwise the circle stays
            // a plain DisabledButton fill inside the green border. Crop scales the image to fill
            // the whole circle, and the Box's clip trims away the corners.
            if (!avatarUri.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUri,
                    contentDescription = localized("我的头像"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
