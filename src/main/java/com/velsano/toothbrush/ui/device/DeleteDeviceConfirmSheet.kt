/*
 * Shows a full-screen dimmed overlay with a bottom sheet that asks the user to confirm deleting a
 * device, with a cancel button and a confirm button. Tapping the overlay or cancel calls
 * onDismiss, and the confirm button calls onConfirm. The composable holds no state: isProcessing
 * comes only from the caller, and while it is true all three click paths are disabled and the
 * confirm label changes. The private button helper gives both buttons the same fixed size, pill
 * shape and text style.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * The 0x80 alpha byte makes the overlay semi-transparent, so the screen behind stays visible but
 * dimmed.
 */
private val DeleteDeviceOverlayColor = Color(0x800A0A0A)
private val DeleteDeviceSheetBackground = Color(0xFFF1F1F1)
/**
 * Only the top corners are rounded because the sheet sits flush against the bottom edge.
 */
private val DeleteDeviceSheetShape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp)
private val DeleteDeviceButtonShape = RoundedCornerShape(40.dp)
/**
 * The height is fixed, so the title and message are placed by top padding and the buttons by
 * bottom padding inside these 278 dp, and the sheet does not grow with its text.
 */
private val DeleteDeviceSheetHeight = 278.dp
private val DeleteDeviceTitleTop = 36.dp
private val DeleteDeviceMessageTop = 93.dp
private val DeleteDeviceButtonBottom = 42.dp
private val DeleteDeviceButtonWidth = 154.dp
private val DeleteDeviceButtonHeight = 60.dp

/**
 * While isProcessing is true, the sheet cannot be dismissed or confirmed again until the caller
 * sets it back to false.
 */
@Composable
fun DeleteDeviceConfirmSheet(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    isProcessing: Boolean = false,
) {
    // The caller's modifier is applied first, so its settings come before fillMaxSize and the
    // overlay's own click handling.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DeleteDeviceOverlayColor)
            .clickable(enabled = !isProcessing, onClick = onDismiss)
            .testTag("deleteDeviceConfirmOverlay"),
    ) {
        // Clipping before the background makes the colour, and the click ripple, follow the
        // rounded top shape.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(DeleteDeviceSheetHeight)
                .clip(DeleteDeviceSheetShape)
                .background(DeleteDeviceSheetBackground)
                // Consumes taps so they don't reach the dismissing overlay.
                .clickable(onClick = {})
                .testTag("deleteDeviceConfirmSheet"),
        ) {
            Text(
                text = localized("删除设备"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = DeleteDeviceTitleTop),
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            // TopStart with 26 dp side padding lets the longer message wrap inside the sheet,
            // starting 93 dp down, below the title at 36 dp.
            Text(
                text = localized("删除设备后，会清空设备的所有数据，请确认是否删除?"),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 26.dp, end = 26.dp, top = DeleteDeviceMessageTop),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp,
            )
            // SpaceBetween pushes the two 154 dp buttons to opposite edges, inside side padding of
            // 26 dp on the left and 27 dp on the right.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 26.dp, end = 27.dp, bottom = DeleteDeviceButtonBottom),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                DeleteDeviceSheetButton(
                    text = localized("取消"),
                    backgroundColor = disabledButton,
                    onClick = onDismiss,
                    modifier = Modifier.testTag("deleteDeviceCancelButton"),
                    enabled = !isProcessing,
                )
                // While isProcessing is true, the label switches to the in-progress text, so the
                // disabled button still gives feedback.
                DeleteDeviceSheetButton(
                    text = localized(if (isProcessing) "删除中" else "删除"),
                    backgroundColor = primaryAccent,
                    onClick = onConfirm,
                    modifier = Modifier.testTag("deleteDeviceConfirmButton"),
                    enabled = !isProcessing,
                )
            }
        }
    }
}

/**
 * When enabled is false, the button only stops taking taps; it keeps the background colour it was
 * given and is not dimmed here.
 */
@Composable
private fun DeleteDeviceSheetButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(
        modifier = modifier
            .width(DeleteDeviceButtonWidth)
            .height(DeleteDeviceButtonHeight)
            .clip(DeleteDeviceButtonShape)
            .background(backgroundColor)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}
