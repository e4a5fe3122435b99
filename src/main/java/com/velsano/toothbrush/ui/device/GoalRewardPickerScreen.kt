/*
 * Lists goalRewardPresets from DeviceSettingsViewModel and writes the tapped preset into the same
 * goal draft that the goal editor's reward field reads. A row is highlighted only when the draft
 * reward equals the preset exactly, so typed text highlights a row only if it matches character
 * for character. A tap stores the preset and then hands control to onRewardSelected.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * 作用：推荐奖励：选中一项即作为目标草稿的完成奖励。
 */
@Composable
fun GoalRewardPickerScreen(
    viewModel: DeviceSettingsViewModel,
    onNavigateBack: () -> Unit = {},
    onRewardSelected: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsState()

    AppScreen(modifier = modifier) {
        AppPageTopBar(title = localized("推荐奖励"), onBack = onNavigateBack)
        // weight(1f) keeps the list within the height left below the top bar, and the horizontal
        // padding insets every row.
        LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
            items(uiState.goalRewardPresets) { preset ->
                // The draft keeps the reward in its Chinese source form, as the presets are written.
                val selected = uiState.goalDraftReward == preset
                // The row is clipped before the background and the clickable, so both the fill and
                // the ripple follow the 14.dp corners. The last padding sits inside the row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) primaryAccent else surfaceWhite)
                        .clickable {
                            // The draft is updated first, and only then does the callback run.
                            viewModel.updateGoalDraftReward(preset)
                            onRewardSelected()
                        }
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon keeps its own colours and is not announced, so the preset text is
                    // the row's only label.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_goal_reward_plus_figma),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(text = localized(preset), color = textPrimary, fontSize = 16.sp)
                }
            }
        }
    }
}
