/*
 * Builds the goal setup page on top of the draft in DeviceSettingsViewModel: a radio list of day
 * counts, a reward text field, a link to the preset reward list, a notes card and a start button.
 * Each control reads the draft from uiState and writes back through the view model, so any screen
 * that gets the same view model edits the same draft. Starting a goal reads the draft's day count
 * and reward at tap time, calls createGoal and then onClose. An empty reward is passed on as it
 * is. The bottom bar stays fixed below the scrolling column.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

/** The goal lengths on offer, in days. */
internal val GoalDayOptions = listOf(7, 14, 21, 30)

/**
 * 作用：立个小目标：选择连续刷牙天数、填写或选择完成奖励，开启目标。
 */
@Composable
fun GoalEditorScreen(
    viewModel: DeviceSettingsViewModel,
    onBack: () -> Unit = {},
    onChooseReward: () -> Unit = {},
    onNavigateCalendar: () -> Unit = {},
    onNavigateDevice: () -> Unit = {},
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on each new uiState, so the radio marks and the text
    // field follow the draft as soon as the view model changes it.
    val uiState by viewModel.uiState.collectAsState()

    AppScreen(modifier = modifier) {
        AppPageTopBar(title = localized("立个小目标"), onBack = onBack)
        // weight(1f) lets the scrolling column take only the height left after the top bar and the
        // bottom bar, so the bottom bar stays on screen however long the content is.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // A row counts as selected when its day count equals goalDraftTotalDays. If the draft
            // holds a value that is not in the list, such as 10, no row shows as selected.
            GoalEditorCard {
                GoalDayOptions.forEach { days ->
                    val selected = uiState.goalDraftTotalDays == days
                    // The whole row is the tap target: tapping stores that day count in the draft,
                    // and the radio icon changes on the next uiState rather than straight away.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.setGoalDraftDays(days) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // localized receives the text with the count already filled in, for
                        // example 挑战14天连续刷牙 for 14.
                        Text(
                            text = localized("挑战${days}天连续刷牙"),
                            color = textPrimary,
                            fontSize = 16.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The Unspecified tint draws the drawable in its own colours, and the null
                        // contentDescription leaves the row's text as the only thing announced.
                        Icon(
                            painter = painterResource(
                                id = if (selected) R.drawable.ic_settings_radio_selected_figma else R.drawable.ic_settings_radio_unchecked_figma
                            ),
                            contentDescription = null,
                            tint = Color.Unspecified,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            GoalEditorCard {
                Text(text = localized("完成奖励"), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                // Every keystroke goes to updateGoalDraftReward. A preset picked on the reward
                // list shows up here because that screen writes the same draft field. The test tag
                // lets UI tests find this field.
                OutlinedTextField(
                    value = uiState.goalDraftReward,
                    onValueChange = viewModel::updateGoalDraftReward,
                    placeholder = { Text(text = localized("请输入奖励")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("goalRewardInput"),
                )
                Spacer(Modifier.height(8.dp))
                // This link only calls onChooseReward. The chosen preset comes back through the
                // shared draft, not as a return value.
                Row(
                    modifier = Modifier.clickable(onClick = onChooseReward).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_goal_reward_plus_figma),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(text = localized("推荐奖励"), color = textHint, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The notes card takes its icon and body from DeviceGrowthContent rather than from
            // this file.
            GoalEditorCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DeviceGrowthContent.infoIcon()
                    Spacer(Modifier.width(6.dp))
                    Text(text = localized("目标说明"), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
                // goalTip receives this card's ColumnScope, so its content is laid out inside the
                // card's column.
                DeviceGrowthContent.goalTip(this)
            }
            Spacer(Modifier.height(24.dp))
            // The title is built from the same template as the option rows, in the Chinese source
            // form. onClose is called right after createGoal, on the same tap.
            DeviceGrowthButton(
                text = localized("开启目标"),
                onClick = {
                    val days = uiState.goalDraftTotalDays
                    viewModel.createGoal(title = "挑战${days}天连续刷牙", reward = uiState.goalDraftReward, totalDays = days)
                    onClose()
                },
            )
            Spacer(Modifier.height(16.dp))
        }
        // onGoalClick is a no-op on this screen, while the calendar and device taps go to the
        // caller's navigation callbacks.
        DeviceRootBottomBar(
            selectedIndex = 2,
            onDeviceClick = onNavigateDevice,
            onCalendarClick = onNavigateCalendar,
            onGoalClick = {},
        )
    }
}

/**
 * Card shell shared by the three sections. It clips to 20.dp corners before drawing the white
 * background, so the fill follows the rounded shape, and then adds 16.dp of inner padding.
 */
@Composable
private fun GoalEditorCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(surfaceWhite)
            .padding(16.dp),
        content = content,
    )
}
