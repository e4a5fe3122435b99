/*
 * Lists the messages of a MessageViewModel under three category tabs, filtering the one loaded
 * list by type. The selected tab survives recreation through rememberSaveable. The toast effect
 * consumes toastMessage, and the mark-all action, the clear action and the row taps call into the
 * view model. Paging is driven by a footer item whose effect calls loadMoreMessages while more
 * pages remain, with a retry link after a failed page. The unread dots, the action states and the
 * empty state all come from the same uiState snapshot.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary

/** 未读红点。 */
private val MessageUnreadDot = Color(0xFFFF4D4F)
private val MessageCardShape = RoundedCornerShape(20.dp)

/**
 * The tabs in display order: the message type each one lists, and its title. Type 3 is a device
 * share invitation.
 */
private val MessageCategories = listOf(2 to "系统消息", 1 to "活动消息", 3 to "共享消息")

/** 消息中心：按类别分 tab，未读红点，全部已读，清空，滚动到底加载下一页。 */
@Composable
fun MessageScreen(
    viewModel: MessageViewModel,
    onBackClick: () -> Unit,
    onMessageClick: (MessageItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One value per composition: the lazy list's content runs at measure time, and must see the
    // same state as the filtered messages below.
    val uiState = viewModel.uiState.collectAsState().value
    val context = LocalContext.current
    // The selection starts on the first tab's type, 2. Because it stores the message type rather
    // than a tab index, reordering MessageCategories keeps a saved selection on the same type.
    var selectedCategory by rememberSaveable { mutableIntStateOf(MessageCategories.first().first) }
    // The message is consumed right after the toast is shown.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.clearToast()
        }
    }
    // Only the rows are filtered; the unread dots and the clear action look at every loaded
    // message. For example, with 30 loaded messages of which 4 are type 3, the 共享消息 tab lists 4
    // rows.
    val messages = uiState.messages.filter { it.type == selectedCategory }

    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        AppPageTopBar(title = localized("消息中心"), onBack = onBackClick)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(surfaceWhite)
                .padding(4.dp),
        ) {
            // Each tab's dot checks all loaded messages of its type, so an unselected tab can show
            // unread messages. Messages on pages that have not been loaded yet are not counted.
            MessageCategories.forEach { (category, title) ->
                MessageCategoryTab(
                    title = localized(title),
                    selected = category == selectedCategory,
                    hasUnread = uiState.messages.any { it.type == category && !it.isRead },
                    onClick = { selectedCategory = category },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.End),
        ) {
            // This action is enabled only when the visible tab has an unread message and no
            // mark-all is running, and it passes the selected type to markAllAsRead.
            MessageAction(
                text = localized("全部已读"),
                enabled = messages.any { !it.isRead } && !uiState.isMarkingAllRead,
                onClick = { viewModel.markAllAsRead(selectedCategory) },
            )
            // This action is enabled whenever any message is loaded in any tab, so it can be
            // tapped on an empty tab. deleteAllMessages takes no category.
            MessageAction(
                text = localized("清空"),
                enabled = uiState.messages.isNotEmpty() && !uiState.isDeletingAll,
                onClick = viewModel::deleteAllMessages,
            )
        }
        when {
            // The spinner shows only while the first page loads; later reloads keep the list.
            uiState.isLoading && uiState.messages.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = textPrimary)
            }
            // An empty tab shows the empty state only once no pages remain. While hasMore is true,
            // the list branch composes just the footer, so loading continues. For example, a first
            // page with no type 3 messages makes the 共享消息 tab keep pulling pages.
            messages.isEmpty() && !uiState.hasMore -> MessageEmptyState()
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by id, so each row keeps its state when a page is appended, and
                // ids must be unique across the loaded list. Every tap calls markAsRead before
                // onMessageClick, even for messages that are already read.
                items(messages, key = { it.id }) { message ->
                    MessageRow(
                        message = message,
                        onClick = {
                            viewModel.markAsRead(message.id)
                            onMessageClick(message)
                        },
                    )
                }
                // The footer pulls the next page whenever it is composed and more pages remain;
                // a failed page waits for a tap on retry.
                if (uiState.hasMore || uiState.isLoadingMore || uiState.loadMoreErrorMessage != null) {
                    item {
                        // The effect re-runs when the list size or hasMore changes, and its checks
                        // use the uiState from the composition that started it. After a failure is
                        // cleared, neither key changes, so only the retry link's direct call loads
                        // the page.
                        LaunchedEffect(uiState.messages.size, uiState.hasMore) {
                            if (uiState.hasMore && !uiState.isLoadingMore && uiState.loadMoreErrorMessage == null) {
                                viewModel.loadMoreMessages()
                            }
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // isLoadingMore is checked before the error, so a retry in progress
                            // shows the spinner. With neither flag set, the box stays empty while
                            // the effect starts the next load.
                            when {
                                uiState.isLoadingMore -> CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = textPrimary,
                                )
                                uiState.loadMoreErrorMessage != null -> Text(
                                    text = localized("点击重试"),
                                    modifier = Modifier.clickable(onClick = viewModel::loadMoreMessages),
                                    color = textPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                else -> Unit
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped tab: the selected tab gets the accent fill and medium-weight text, and the unread
 * dot follows the title after a 4.dp gap.
 */
@Composable
private fun MessageCategoryTab(
    title: String,
    selected: Boolean,
    hasUnread: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (selected) primaryAccent else surfaceWhite)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = if (selected) textPrimary else textHint,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
        )
        if (hasUnread) {
            Spacer(Modifier.width(4.dp))
            Box(Modifier.size(6.dp).clip(CircleShape).background(MessageUnreadDot))
        }
    }
}

/**
 * Text-only action. When disabled it turns textHint and the clickable ignores taps.
 */
@Composable
private fun MessageAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        color = if (enabled) textPrimary else textHint,
        fontSize = 14.sp,
    )
}

/**
 * Message card: clip comes before clickable, so the ripple stays inside the rounded shape. The
 * content is cut to two lines with an ellipsis.
 */
@Composable
private fun MessageRow(message: MessageItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MessageCardShape)
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot and its spacer are dropped together for read messages, so the title moves
            // left by 16.dp, the 8.dp dot plus the 8.dp gap.
            if (!message.isRead) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(MessageUnreadDot))
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) gives the title only the space the date leaves, so a long title is
            // ellipsized instead of pushing the date off the card.
            Text(
                text = localized(message.title),
                modifier = Modifier.weight(1f),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(text = message.date, color = textHint, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = localized(message.content),
            color = textSecondary,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Empty state for a tab with no rows once no more pages remain. It fills the area and starts
 * 120.dp from the top.
 */
@Composable
private fun MessageEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.img_message_empty_figma),
            contentDescription = null,
            modifier = Modifier.size(160.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(text = localized("暂无消息"), color = textHint, fontSize = 14.sp)
    }
}
