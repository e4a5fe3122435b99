/*
 * Shows the user's reward records as a paged list, one row per record, and lets the user redeem a
 * record that has not been redeemed yet. All data comes from the shared DeviceSettingsViewModel's
 * uiState: the records, the loading flag, whether more pages exist and a one-shot error message.
 * The first page is requested once on entry, later pages through onLoadMore, and a redeem tap
 * hands the row's list index back to the view model.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * 作用：奖励记录：已获得的目标奖励，未兑换的可以去兑换。
 */
@Composable
fun RewardRecordScreen(
    viewModel: DeviceSettingsViewModel,
    onNavigateBack: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Every field below is read from this one snapshot, so each new state the view model emits
    // recomposes the whole screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the view model instance, so the first page is requested when the screen enters
    // composition and again only if a different view model is passed in.
    LaunchedEffect(viewModel) {
        viewModel.loadRewardRecords()
    }
    // Keyed on the message text, so the same text would not show a second toast while it stays
    // set.
    LaunchedEffect(uiState.rewardRecordsErrorMessage) {
        uiState.rewardRecordsErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            // Clearing the message after the toast sets the key back to null, so an identical
            // error later still changes the key and shows again.
            viewModel.dismissRewardRecordsError()
        }
    }

    AppScreen(modifier = modifier) {
        AppPageTopBar(title = localized("奖励记录"), onBack = onNavigateBack)
        // isEmpty and loadedCount both come from the same rewardRecords list, so they always agree
        // for one state.
        GoalPagedList(
            isEmpty = uiState.rewardRecords.isEmpty(),
            isLoading = uiState.isRewardRecordsLoading,
            emptyText = "暂无奖励记录",
            hasMore = uiState.rewardRecordsHasMore,
            loadedCount = uiState.rewardRecords.size,
            onLoadMore = viewModel::loadMoreRewardRecords,
            modifier = Modifier.weight(1f),
        ) {
            // The index is the row's position in the current rewardRecords list, and redeemReward
            // receives that position rather than a record id.
            itemsIndexed(uiState.rewardRecords) { index, record ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(surfaceWhite)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Color.Unspecified leaves the drawable's own colors untinted, and the null
                    // description marks the icon as decorative.
                    Icon(painter = painterResource(id = R.drawable.ic_gift), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The verb and the title are localized separately, then joined with a
                        // space.
                        Text(text = localized("获得") + " " + localized(record.title), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Text(text = record.date, color = textHint, fontSize = 12.sp)
                    }
                    // A redeemed record shows a gray, non-clickable label. Otherwise the label
                    // sits on the accent color and calls redeemReward with this row's index.
                    Text(
                        text = localized(if (record.redeemed) "已兑换" else "去兑换"),
                        color = if (record.redeemed) textHint else textPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (record.redeemed) backgroundGray else primaryAccent)
                            .clickable(enabled = !record.redeemed) { viewModel.redeemReward(index) }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}
