/*
 * Shows the screen for when no device is present: an illustration with a caption near the top, and
 * a full-width rounded button pinned to the bottom that calls onAddDevice when tapped. A Box
 * inside AppScreen stacks the two groups, so each can be aligned on its own without one pushing
 * the other.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * onAddDevice defaults to a no-op, so the button still responds to taps but does nothing unless
 * the caller passes a handler; modifier goes only to the outer AppScreen.
 */
@Composable
fun DeviceEmptyScreen(
    onAddDevice: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    AppScreen(modifier = modifier) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The column is placed 102 dp below the top rather than centered, so its position does
            // not change with screen height.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 102.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The image uses the same localized key as the caption below for its content
                // description, so screen readers read the caption text.
                Image(
                    painter = painterResource(id = R.drawable.img_device_empty_figma),
                    contentDescription = localized("暂无设备"),
                    modifier = Modifier.width(304.dp),
                )
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = localized("暂无设备"),
                    color = Color(0xFF808080),
                    fontSize = 18.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Padding comes before fillMaxWidth, so the button spans the width minus 35 dp of side
            // insets. Clip comes before background and clickable, so the fill and the touch area
            // follow the 30 dp corners, which are half of the 60 dp height and give fully round
            // ends.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 17.dp, top = 0.dp, end = 18.dp, bottom = 17.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(surfaceWhite)
                    .clickable(onClick = onAddDevice),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = localized("添加设备"),
                    color = textPrimary,
                    fontSize = 20.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
