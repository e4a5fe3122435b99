/*
 * Draws a page header that sits below the status bar, with a tappable back icon at the start and a
 * centred title.
 */
package com.velsano.toothbrush.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.textPrimary

// 页面顶部栏：返回按钮 + 居中标题
@Composable
fun AppPageTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // statusBarsPadding comes before height, so the bar's total height is the status bar inset
    // plus 56 dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(56.dp),
    ) {
        // clickable follows padding and size, so only the 24 dp icon responds to taps; the 18 dp
        // start gap does not.
        Icon(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = localized("返回"),
            tint = textPrimary,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 18.dp)
                .size(24.dp)
                .clickable(onClick = onBack),
        )
        // The title is centred in the whole Box rather than in the space beside the icon, so it
        // stays centred on screen.
        Text(
            text = title,
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}
