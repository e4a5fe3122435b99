/*
 * Shows past goals from DeviceSettingsViewModel as a paged list of cards, and defines
 * GoalPagedList, the paging list it uses. On entry the screen asks for the first page. A load
 * error is shown as a toast and then cleared. historyGoals is rendered through GoalPagedList,
 * which shows one of three states: a spinner, the empty text or the list. While hasMore is true,
 * the list ends in a footer whose effect calls onLoadMore.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * 作用：历史目标：每个目标的天数、完成天数、奖励和结果，滑到底部加载下一页。
 */
@Composable
fun GoalHistoryScreen(
    viewModel: DeviceSettingsViewModel,
    onNavigateBack: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each new uiState recomposes the screen, so appended pages and changes to the loading flag
    // reach GoalPagedList.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the view model, the first page is requested whenever this screen enters
    // composition, and again only if a different view model is passed in.
    LaunchedEffect(viewModel) {
        viewModel.loadGoalHistory()
    }
    // The toast is shown first and the error is dismissed after it. The null that follows restarts
    // the effect, which then does nothing, so each message is toasted once.
    LaunchedEffect(uiState.goalHistoryErrorMessage) {
        uiState.goalHistoryErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.dismissGoalHistoryError()
        }
    }

    AppScreen(modifier = modifier) {
        AppPageTopBar(title = localized("历史目标"), onBack = onNavigateBack)
        // emptyText is passed in untranslated because GoalPagedList localizes it. loadedCount is
        // the list size, so the footer effect restarts after each page is appended.
        GoalPagedList(
            isEmpty = uiState.historyGoals.isEmpty(),
            isLoading = uiState.isGoalHistoryLoading,
            emptyText = "暂无历史目标",
            hasMore = uiState.goalHistoryHasMore,
            loadedCount = uiState.historyGoals.size,
            onLoadMore = viewModel::loadMoreGoalHistory,
            modifier = Modifier.weight(1f),
        ) {
            // Title and statusLabel go through localized, while the date, the day counts and the
            // reward are shown as stored.
            itemsIndexed(uiState.historyGoals) { _, goal ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(surfaceWhite)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painter = painterResource(id = R.drawable.img_goal_history_circle), contentDescription = null, modifier = Modifier.size(44.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = localized(goal.title), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        // The date is followed by two spaces and then completed over total days,
                        // for example 5/14 for five of fourteen days.
                        Text(text = "${goal.date}  ${goal.completedDays}/${goal.totalDays}", color = textHint, fontSize = 12.sp)
                        Text(text = localized("完成奖励") + "：" + goal.reward, color = textHint, fontSize = 12.sp)
                    }
                    Text(text = localized(goal.statusLabel), color = textPrimary, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * A list with its empty text, a spinner for the first load, and a footer that asks for the next
 * page once it is shown.
 */
@Composable
internal fun GoalPagedList(
    isEmpty: Boolean,
    isLoading: Boolean,
    emptyText: String,
    hasMore: Boolean,
    loadedCount: Int,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    // The caller's modifier comes first, so the weight(1f) passed in sets the height and
    // fillMaxSize fills within it.
    Box(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The spinner replaces the list only while nothing is loaded. Once items exist, a loading
        // state still shows the list, and an empty result after loading shows emptyText.
        when {
            isEmpty && isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            isEmpty -> Text(text = localized(emptyText), color = textHint, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                content()
                // The footer item exists only while hasMore is true, and its effect fires when it
                // scrolls into view. If a page adds no rows, loadedCount does not change, and the
                // effect does not run again until the footer leaves composition and comes back.
                if (hasMore) {
                    item {
                        // Keyed on the count, so each new page shown at the bottom asks for the next.
                        LaunchedEffect(loadedCount) { onLoadMore() }
                        Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
    }
}
