/*
 * Shows the launch screen, a centered logo on a gray background, and either moves on by itself
 * after a fixed pause or waits for the user to answer an agreement prompt. The caller owns the
 * showAgreementDialog flag and all navigation; this code only reports clicks and the end of the
 * timer through callbacks. When the flag is false, a timed effect calls onNavigateNext; when it is
 * true, a bottom panel with two link texts and cancel and agree buttons covers the lower part of
 * the screen. Private helpers lay out the panel's text rows and its two pill buttons.
 */
package com.velsano.toothbrush.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary

import kotlinx.coroutines.delay

/**
 * Pause before auto-navigation, in milliseconds, used only while the agreement prompt is hidden.
 */
private const val SplashDelayMillis = 1_200L

@Composable
fun SplashScreen(
    showAgreementDialog: Boolean,
    onNavigateNext: () -> Unit,
    onCancel: () -> Unit,
    onAgree: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the flag, so each change cancels the running coroutine and starts a new one. With
    // the flag true the effect does nothing. With the flag false it waits 1,200 ms and then calls
    // onNavigateNext. If the flag turns true again, or the screen leaves composition before the
    // pause ends, the delay is cancelled and onNavigateNext is not called.
    LaunchedEffect(showAgreementDialog) {
        if (!showAgreementDialog) {
            delay(SplashDelayMillis)
            onNavigateNext()
        }
    }

    // Box children are stacked, not placed in sequence, so the logo stays centered whatever else
    // is drawn, and the panel draws on top of the background.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray),
    ) {
        Spacer(modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars))

        Image(
            painter = painterResource(id = R.drawable.ic_splash_ino_logo),
            contentDescription = "ino Logo",
            modifier = Modifier
                .align(Alignment.Center)
                .size(111.dp, 61.dp),
        )

        // The panel appears only when the caller asks for it. Its buttons and links just forward
        // to the caller's callbacks, so hiding the panel after a click is up to the caller.
        if (showAgreementDialog) {
            SplashAgreementDialog(
                onCancel = onCancel,
                onAgree = onAgree,
                onUserAgreementClick = onUserAgreementClick,
                onPrivacyPolicyClick = onPrivacyPolicyClick,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
private fun SplashAgreementDialog(
    onCancel: () -> Unit,
    onAgree: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters. The clip comes before the background so the white fill gets rounded
    // top corners, and the padding comes after it so the fill reaches the panel's edges while the
    // content is inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp))
            .background(surfaceWhite)
            .padding(horizontal = 28.dp, vertical = 34.dp)
            .testTag("splashAgreementDialog"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = localized("欢迎使用 ino APP"),
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )

        // The agreement text is broken into lines by hand, one row per line, with 2 dp between
        // rows. Editing the strings can change where the lines wrap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            SplashAgreementLine {
                Text(
                    text = localized("我们为您服务的过程中，会进行必要的音视频信息的收集和使用，在使用本软件前"),
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                )
            }

            // This row mixes plain text with two clickable texts. Only the link texts carry a
            // click handler and a button role, so taps on the plain words do nothing.
            SplashAgreementLine {
                Text(
                    text = localized("读"),
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                )
                Text(
                    text = localized("《用户协议》"),
                    modifier = Modifier.clickable(
                        role = Role.Button,
                        onClick = onUserAgreementClick,
                    ),
                    color = linkAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                )
                Text(
                    text = localized("《隐私政策》"),
                    modifier = Modifier.clickable(
                        role = Role.Button,
                        onClick = onPrivacyPolicyClick,
                    ),
                    color = linkAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                )
                Text(
                    text = localized("，我们将严格"),
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                )
            }

            SplashAgreementLine {
                Text(
                    text = localized("遵守协议内容使用您的个人信息"),
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp,
                )
            }

        }

        // SpaceBetween pushes the cancel button to the start edge and the agree button to the end
        // edge, leaving any spare width between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 34.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            SplashActionButton(
                text = localized("取消"),
                backgroundColor = backgroundGray,
                onClick = onCancel,
                modifier = Modifier.testTag("splashCancelButton"),
            )
            SplashActionButton(
                text = localized("同意"),
                backgroundColor = primaryAccent,
                onClick = onAgree,
                modifier = Modifier.testTag("splashAgreeButton"),
            )
        }
    }
}

/**
 * Lays out one text line as a full-width row with its items packed from the start and vertically
 * centered. The row scope lets a line hold several Text pieces, such as the links.
 */
@Composable
private fun SplashAgreementLine(
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * Draws a fixed-size pill button with centered black label text. The caller supplies the fill
 * color and the click action.
 */
@Composable
private fun SplashActionButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 25 dp corner radius is half of the 50 dp height, so both ends are fully round. Clipping
    // before the background and the clickable modifier keeps both the fill and the touch feedback
    // inside the pill.
    Box(
        modifier = modifier
            .size(width = 136.dp, height = 50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(backgroundColor)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
