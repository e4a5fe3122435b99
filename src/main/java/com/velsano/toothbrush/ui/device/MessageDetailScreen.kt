/*
 * Renders one message's detail from values and callbacks the caller supplies, with no view model
 * of its own. While loading, or when no message is given, only a centred spinner or an empty
 * notice shows below the top bar. Otherwise a scrolling card shows the title, date and content.
 * Share invitations also get either reject and accept buttons or a status label, depending on the
 * status and on which callbacks are present. A delete link sits below the card only when
 * onDeleteMessage is given.
 */
package com.velsano.toothbrush.ui.device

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary

/**
 * This colour is used only for the delete link text.
 */
private val MessageDeleteRed = Color(0xFFFF4D4F)

/**
 * 消息详情：标题、时间、正文。共享邀请（type 3）待处理时显示接受 / 拒绝，其余状态显示状态文字。
 * A null callback hides its button.
 */
@Composable
fun MessageDetailScreen(
    message: MessageItem?,
    isLoading: Boolean,
    isDeleting: Boolean,
    onNavigateBack: () -> Unit,
    onDeleteMessage: (() -> Unit)?,
    onAcceptShare: (() -> Unit)?,
    onRejectShare: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        AppPageTopBar(title = localized("消息详情"), onBack = onNavigateBack)
        // Any loading state hides the card, even when a message is already present, and the
        // spinner takes priority over the empty notice.
        if (isLoading || message == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (isLoading) {
                    CircularProgressIndicator(color = textPrimary)
                } else {
                    Text(text = localized("暂无消息"), color = textHint, fontSize = 14.sp)
                }
            }
            // Returning from the AppScreen lambda here means neither the card nor the delete link
            // is composed in this state.
            return@AppScreen
        }
        // The outer padding acts as a margin around the card. The card is then clipped, filled
        // white and padded by 20.dp inside. weight(1f) keeps the delete link below the card on
        // screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(surfaceWhite)
                .padding(20.dp),
        ) {
            Text(
                text = localized(message.title),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(text = message.date, color = textHint, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            Text(text = localized(message.content), color = textSecondary, fontSize = 15.sp, lineHeight = 22.sp)
            if (message.type == 3) {
                Spacer(Modifier.height(24.dp))
                // The raw status is mapped with null as the second argument, and the resulting
                // status chooses both the branch and the label text.
                val status = DeviceShareInvitationStatus.fromRawStatus(message.status, null)
                // If either callback is null, a pending invitation falls through to the label
                // branch and shows its pending label instead of buttons.
                if (status == DeviceShareInvitationStatus.PENDING && onAcceptShare != null && onRejectShare != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        MessageDetailButton(localized("拒绝"), disabledButton, onRejectShare, Modifier.weight(1f))
                        MessageDetailButton(localized("接受"), primaryAccent, onAcceptShare, Modifier.weight(1f))
                    }
                } else {
                    // AppLocalizer.isEnglish picks between the status's two labels, instead of
                    // passing a string through localized.
                    Text(
                        text = if (AppLocalizer.isEnglish()) status.englishLabel else status.label,
                        color = textHint,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // While isDeleting is true, the link reads 删除中 and its click is disabled, so repeated taps
        // during a delete do nothing.
        if (onDeleteMessage != null) {
            Text(
                text = localized(if (isDeleting) "删除中" else "删除"),
                color = MessageDeleteRed,
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(enabled = !isDeleting, onClick = onDeleteMessage)
                    .padding(24.dp),
            )
        }
    }
}

/**
 * Pill button: the 24.dp corner radius is half of the 48.dp height, so the ends are fully round.
 * The text stays textPrimary whatever background colour is passed in.
 */
@Composable
private fun MessageDetailButton(text: String, color: Color, onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
