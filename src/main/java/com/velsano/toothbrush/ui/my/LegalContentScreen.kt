/*
 * Renders a full-screen legal-text page: a top bar with a back action, a scrollable body that
 * hosts caller-supplied content, and an optional revoke button pinned below it. The caller owns
 * navigation and the revoke action through the two callbacks, and this screen only lays them out.
 * The preview shows the page with the button and an empty body.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.dividerColor
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * Caller content is placed inside the scrolling region, so long text scrolls while the top bar and
 * revoke button stay fixed. The onRevokeClick callback can only fire when showRevokeButton is
 * true.
 */
@Composable
fun LegalContentScreen(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showRevokeButton: Boolean = false,
    onRevokeClick: () -> Unit = {},
    content: @Composable () -> Unit = {}
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            MyTopBar(
                title = title,
                onBack = onBack
            )

            // weight(1f) gives the scroll region only the height left after the top bar and the
            // optional button, so the button is never pushed off screen by long content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // The divider sits inside the scroll region, so it scrolls away together with the
                // content.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = dividerColor
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 11.dp)
                        .padding(top = 13.dp)
                ) {
                    content()
                }
            }

            if (showRevokeButton) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundGray)
                        .padding(horizontal = 18.dp)
                        .navigationBarsPadding()
                        .padding(top = 20.dp, bottom = 16.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(surfaceWhite)
                            .clickable(onClick = onRevokeClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "取消授权".localized(),
                            color = textPrimary,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

@Preview
@Composable
private fun LegalContentScreenPreview() {
    // No content is passed, so the preview shows an empty body with the revoke button.
    LegalContentScreen(
        title = "用户协议".localized(),
        onBack = {},
        showRevokeButton = true
    )
}
