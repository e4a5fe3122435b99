/*
 * Renders the goal tab of the device root screen from the uiState of one DeviceSettingsViewModel.
 * When goalStatus is EMPTY it shows only a card with a create action; otherwise it shows the
 * current-goal card with a progress ring, a day grid and buttons that depend on the status. The
 * history and reward entries and the bottom bar show in both cases. Data flows one way: the screen
 * collects uiState, and each tap calls a view model method or a navigation lambda. Pending error
 * messages become toasts and are then cleared in the view model, and goalOverlayState picks which
 * sheet is drawn over the content.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * Shared by the empty card, current card, calendar card and the two entry tiles, so all of them
 * have the same corner radius.
 */
private val GoalCardShape = RoundedCornerShape(20.dp)
/**
 * The progress ring and the completed calendar days both use this colour, so the ring and the grid
 * match.
 */
private val GoalProgressColor = Color(0xFFAFE514)
private val GoalFailedColor = Color(0xFFFF6B4A)

/**
 * 作用：目标中心（设备根标签页之一）：当前目标的进度和目标日历、奖励、终止与重启，以及历史目标和奖励记录入口。
 */
@Composable
fun GoalCenterScreen(
    viewModel: DeviceSettingsViewModel,
    onSettingsClick: () -> Unit = {},
    onCreateGoalClick: () -> Unit = {},
    onNavigateToCalendar: () -> Unit = {},
    onNavigateToDevice: () -> Unit = {},
    onNavigateToHistory: () -> Unit = {},
    onNavigateToRewardRecords: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each new state emitted by the view model recomposes the whole screen, and every child below
    // reads only this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the view model, so the load runs once when the screen first composes with that
    // instance and not again on ordinary recompositions.
    LaunchedEffect(viewModel) {
        viewModel.loadCurrentGoal(force = false)
    }
    // Keyed on the message itself. After the toast, dismissGoalError presumably clears it, which
    // relaunches the effect with null and does nothing. A later error then changes the key again
    // and shows again, even if the text repeats.
    LaunchedEffect(uiState.goalErrorMessage) {
        uiState.goalErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.dismissGoalError()
        }
    }
    // Abort and restart report their failures here.
    LaunchedEffect(uiState.actionErrorMessage) {
        uiState.actionErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.consumeActionErrorMessage()
        }
    }

    // A Box is used rather than only the Column so that GoalOverlay, declared after the Column, is
    // drawn on top of the scrolling content and the bars.
    Box(modifier = modifier.fillMaxSize().background(backgroundGray)) {
        Column(modifier = Modifier.fillMaxSize()) {
            DeviceRootTopBar(title = uiState.deviceName, onSettingsClick = onSettingsClick)
            // weight(1f) gives the scroll area only the height left between the top bar and the
            // bottom bar. The bottom bar therefore stays pinned while the cards scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                // An EMPTY goal replaces the current card, the calendar and the status buttons
                // with a single card. The entry row further down is still shown.
                if (uiState.goalStatus == GoalStatus.EMPTY) {
                    GoalEmptyCard(onCreateGoalClick = onCreateGoalClick)
                } else {
                    GoalCurrentCard(
                        uiState = uiState,
                        onRulesClick = viewModel::showGoalRulesOverlay,
                        onRewardClick = viewModel::showGoalRewardInfo,
                    )
                    Spacer(Modifier.height(12.dp))
                    GoalCalendarCard(uiState = uiState)
                    Spacer(Modifier.height(12.dp))
                    // The EMPTY branch can't be reached here because the enclosing if has already
                    // handled it. It only keeps the when covering that status.
                    when (uiState.goalStatus) {
                        GoalStatus.ACTIVE -> DeviceGrowthButton(
                            text = localized("终止目标"),
                            onClick = viewModel::showAbortGoalConfirmation,
                            primary = false,
                        )
                        // In a failed goal, the restart button calls restartGoal directly with no
                        // confirmation sheet, while create hands off to the navigation callback.
                        GoalStatus.FAILED -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            DeviceGrowthButton(text = localized("目标重启"), onClick = viewModel::restartGoal, modifier = Modifier.weight(1f), primary = false)
                            DeviceGrowthButton(text = localized("创建新目标"), onClick = onCreateGoalClick, modifier = Modifier.weight(1f))
                        }
                        GoalStatus.COMPLETED -> DeviceGrowthButton(text = localized("创建新目标"), onClick = onCreateGoalClick)
                        GoalStatus.EMPTY -> Unit
                    }
                }
                Spacer(Modifier.height(12.dp))
                GoalEntryRow(
                    mode = uiState.goalBottomActionMode,
                    onHistoryClick = onNavigateToHistory,
                    onRewardRecordsClick = onNavigateToRewardRecords,
                )
                Spacer(Modifier.height(16.dp))
            }
            // Index 2 marks the goal tab as selected. Its own click is a no-op because the user is
            // already on this tab.
            DeviceRootBottomBar(
                selectedIndex = 2,
                onDeviceClick = onNavigateToDevice,
                onCalendarClick = onNavigateToCalendar,
                onGoalClick = {},
            )
        }

        // The confirm-abort path starts abortCurrentGoal before dismissing the sheet. Any failure
        // surfaces later through actionErrorMessage and the toast effect above. Create and redeem
        // dismiss the overlay before navigating, so the sheet isn't left open when the user comes
        // back.
        GoalOverlay(
            uiState = uiState,
            onDismiss = viewModel::dismissGoalOverlay,
            onConfirmAbort = {
                viewModel.abortCurrentGoal()
                viewModel.dismissGoalOverlay()
            },
            onRestart = viewModel::restartGoal,
            onCreateGoal = {
                viewModel.dismissGoalOverlay()
                onCreateGoalClick()
            },
            onRedeem = {
                viewModel.dismissGoalOverlay()
                onNavigateToRewardRecords()
            },
        )
    }
}

/**
 * Shown only when there is no goal. Its pill button is the only action on the card.
 */
@Composable
private fun GoalEmptyCard(onCreateGoalClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GoalCardShape)
            .background(surfaceWhite)
            .padding(vertical = 32.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(id = R.drawable.img_goal_gift_figma), contentDescription = null, modifier = Modifier.size(160.dp))
        Spacer(Modifier.height(16.dp))
        Text(text = localized("您还没有添加目标计划哦"), color = textHint, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        // clip comes before background and clickable, so the colour and the ripple follow the
        // rounded shape. Padding comes after clickable, so the padded area is also tappable.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(30.dp))
                .background(primaryAccent)
                .clickable(onClick = onCreateGoalClick)
                .padding(horizontal = 32.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painter = painterResource(id = R.drawable.ic_goal_add_figma), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            Text(text = localized("添加目标"), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Shows the goal title, the ring, one status line and a reward row. Tapping the info icon opens
 * the rules sheet, and tapping the reward row opens the reward sheet.
 */
@Composable
private fun GoalCurrentCard(uiState: DeviceSettingsUiState, onRulesClick: () -> Unit, onRewardClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GoalCardShape)
            .background(surfaceWhite)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = localized("当前目标"), color = textHint, fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            // The title is passed through localized, unlike goalReward below, which is shown as
            // stored. weight(1f) lets the title take the free width and pushes the info icon to
            // the row's end.
            Text(
                text = localized(uiState.goalTitle),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Box(modifier = Modifier.clickable(onClick = onRulesClick)) {
                DeviceGrowthContent.goalInfoIcon()
            }
        }
        Spacer(Modifier.height(16.dp))
        GoalProgressRing(completedDays = uiState.goalCompletedDays, totalDays = uiState.goalTotalDays)
        Spacer(Modifier.height(12.dp))
        // For ACTIVE, the days left are total minus completed, for example 21 − 5 = 16. If
        // completed exceeds total, coerceAtLeast(0) shows 0 instead of a negative count.
        Text(
            text = when (uiState.goalStatus) {
                GoalStatus.COMPLETED -> localized("已完成目标！")
                GoalStatus.FAILED -> localized("很遗憾，目标失败！")
                else -> localized("距离目标完成还有 ${(uiState.goalTotalDays - uiState.goalCompletedDays).coerceAtLeast(0)} 天")
            },
            color = textPrimary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The whole tinted row is the tap target for the reward info sheet, because clickable sits
        // before the padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(backgroundGray)
                .clickable(onClick = onRewardClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painter = painterResource(id = R.drawable.ic_gift), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Text(text = localized("完成奖励"), color = textHint, fontSize = 14.sp)
            Spacer(Modifier.width(8.dp))
            Text(text = uiState.goalReward, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * A 270° arc open at the bottom, filled in proportion to the completed days.
 */
@Composable
private fun GoalProgressRing(completedDays: Int, totalDays: Int) {
    // The ratio is clamped to 0..1, so over-counted days fill the arc only once. A total of 0
    // gives 0 rather than dividing by zero. Example: 7 of 21 days gives 0.333, and with a
    // totalSweep of 270 the fill sweeps 90 degrees.
    val progress = if (totalDays > 0) (completedDays.toFloat() / totalDays).coerceIn(0f, 1f) else 0f
    Box(modifier = Modifier.size(GoalProgressSpec.boxSize), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(GoalProgressSpec.boxSize)) {
            val stroke = GoalProgressSpec.trackStroke.toPx()
            // A stroke is drawn centred on its path. Shrinking the arc box by one stroke width and
            // offsetting it by half a stroke keeps the full line inside the canvas instead of
            // clipping at the edges.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(stroke / 2, stroke / 2)
            drawArc(
                color = Color(0xFFEFEFEF),
                startAngle = GoalProgressSpec.startAngle,
                sweepAngle = GoalProgressSpec.totalSweep,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // When nothing is complete, the fill arc is skipped entirely, so only the grey track
            // is drawn.
            if (progress > 0f) {
                drawArc(
                    color = GoalProgressColor,
                    startAngle = GoalProgressSpec.startAngle,
                    sweepAngle = GoalProgressSpec.totalSweep * progress,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // A translucent accent circle with a white circle inside forms the centre disc, which
        // holds the day count.
        Box(
            modifier = Modifier
                .size(GoalProgressSpec.innerGlowSize)
                .clip(CircleShape)
                .background(primaryAccent.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .size(GoalProgressSpec.innerWhiteSize)
                    .clip(CircleShape)
                    .background(surfaceWhite),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Shows the raw counts without clamping, so the text can read beyond the total
                // even when the ring is already full.
                Text(text = "$completedDays/$totalDays", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Text(text = localized("已完成"), color = textHint, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun GoalCalendarCard(uiState: DeviceSettingsUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GoalCardShape)
            .background(surfaceWhite)
            .padding(16.dp),
    ) {
        Text(text = localized("目标日历"), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // withIndex is applied before chunked, so each cell keeps its index across the whole goal.
        // Labels run 1..N across the rows instead of restarting at 1 each week. For example, 10
        // days give a row of 7 and a row of 3.
        goalDayVisualStates(uiState).withIndex().chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                week.forEach { (index, state) ->
                    Box(modifier = Modifier.weight(1f).padding(3.dp), contentAlignment = Alignment.Center) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(
                                    when (state) {
                                        // Completed and failed days use solid colours with white
                                        // numbers. Pending days use the grey background with
                                        // hint-coloured numbers.
                                        GoalDayVisualState.COMPLETED -> GoalProgressColor
                                        GoalDayVisualState.FAILED -> GoalFailedColor
                                        GoalDayVisualState.PENDING -> backgroundGray
                                    }
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${index + 1}",
                                color = if (state == GoalDayVisualState.PENDING) textHint else surfaceWhite,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // The last row keeps the cell width of full rows.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * One state per goal day: checked days are completed, the failed day is failed, the rest pending.
 */
internal fun goalDayVisualStates(uiState: DeviceSettingsUiState): List<GoalDayVisualState> =
    List(uiState.goalTotalDays.coerceAtLeast(0)) { index ->
        when {
            // The check test comes first, so a day that is both checked and at goalFailedDayIndex
            // shows as completed. getOrNull makes a checks list shorter than goalTotalDays leave
            // the extra days pending instead of throwing. Example: total 5, checks [true, true,
            // false], failed index 2 gives COMPLETED, COMPLETED, FAILED, PENDING, PENDING. A
            // negative total gives an empty list.
            uiState.goalCalendarChecks.getOrNull(index) == true -> GoalDayVisualState.COMPLETED
            index == uiState.goalFailedDayIndex -> GoalDayVisualState.FAILED
            else -> GoalDayVisualState.PENDING
        }
    }

/**
 * Each tile is highlighted only when the mode equals its constant. Any other mode leaves both
 * tiles white. Equal weights split the width in half.
 */
@Composable
private fun GoalEntryRow(mode: GoalBottomActionMode, onHistoryClick: () -> Unit, onRewardRecordsClick: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        GoalEntry(
            iconRes = R.drawable.ic_goal_history,
            text = localized("历史目标"),
            highlighted = mode == GoalBottomActionMode.HISTORY_PRIMARY,
            onClick = onHistoryClick,
            modifier = Modifier.weight(1f),
        )
        GoalEntry(
            iconRes = R.drawable.ic_gift,
            text = localized("奖励记录"),
            highlighted = mode == GoalBottomActionMode.REWARD_PRIMARY,
            onClick = onRewardRecordsClick,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The highlighted tile swaps only the background to primaryAccent. The icon, text colour and click
 * behaviour stay the same.
 */
@Composable
private fun GoalEntry(iconRes: Int, text: String, highlighted: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Row(
        modifier = modifier
            .clip(GoalCardShape)
            .background(if (highlighted) primaryAccent else surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painter = painterResource(id = iconRes), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = text, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun GoalOverlay(
    uiState: DeviceSettingsUiState,
    onDismiss: () -> Unit,
    onConfirmAbort: () -> Unit,
    onRestart: () -> Unit,
    onCreateGoal: () -> Unit,
    onRedeem: () -> Unit,
) {
    // Exactly one sheet, or none, is drawn, chosen by goalOverlayState. Each sheet routes its
    // background dismissal and its acknowledge button to the same onDismiss.
    when (uiState.goalOverlayState) {
        GoalOverlayState.NONE -> Unit
        // The cancel button only dismisses. The confirm button runs onConfirmAbort, which aborts
        // and then dismisses.
        GoalOverlayState.ABORT_CONFIRM -> DeviceGrowthSheet(onDismiss = onDismiss) {
            GoalSheetTitle("终止目标")
            Text(text = localized("确认终止当前目标吗？"), color = textPrimary, fontSize = 16.sp, modifier = Modifier.padding(vertical = 24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DeviceGrowthButton(text = localized("取消"), onClick = onDismiss, modifier = Modifier.weight(1f), primary = false)
                DeviceGrowthButton(text = localized("终止"), onClick = onConfirmAbort, modifier = Modifier.weight(1f))
            }
        }
        GoalOverlayState.RULES -> DeviceGrowthSheet(onDismiss = onDismiss) {
            GoalSheetTitle("规则说明")
            // The explanation contains fixed line breaks, and lineHeight sets the spacing between
            // those lines.
            Text(
                text = localized("目标次日 0 点生效，同时间段仅可进行 1 个进行中\n任务。若设备暂时没有网络，刷牙数据会保存在设备\n本地；设备重新联网后，会自动同步所有历史数据，\n系统最长可追溯补全30 天内的目标记录，页面会展示\n数据最新更新时间。"),
                color = textPrimary,
                fontSize = 14.sp,
                lineHeight = 25.sp,
                modifier = Modifier.padding(vertical = 20.dp),
            )
            DeviceGrowthButton(text = localized("知道了"), onClick = onDismiss)
        }
        GoalOverlayState.REWARD_INFO -> DeviceGrowthSheet(onDismiss = onDismiss) {
            GoalSheetTitle("目标奖励")
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                DeviceGrowthContent.goalRewardHeader(this)
                Spacer(Modifier.height(8.dp))
                Text(text = uiState.goalReward, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(24.dp))
            DeviceGrowthButton(text = localized("知道了"), onClick = onDismiss)
        }
        // The success sheet's text uses goalTotalDays. Its only action closes the sheet and opens
        // reward records.
        GoalOverlayState.SUCCESS -> DeviceGrowthSheet(onDismiss = onDismiss) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                GoalSheetTitle("恭喜完成本次目标")
                Image(painter = painterResource(id = R.drawable.img_goal_gift_burst_large), contentDescription = null, modifier = Modifier.size(160.dp))
                Text(text = localized("挑战连续${uiState.goalTotalDays}天刷牙目标"), color = textPrimary, fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                Text(text = localized("恭喜获得专属奖励兑换券1张"), color = textHint, fontSize = 14.sp)
                Text(text = localized("恭喜解锁奖励，快去兑换奖励吧!"), color = textHint, fontSize = 14.sp)
            }
            Spacer(Modifier.height(24.dp))
            DeviceGrowthButton(text = localized("去兑换"), onClick = onRedeem)
        }
        GoalOverlayState.FAIL -> DeviceGrowthSheet(onDismiss = onDismiss) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                GoalSheetTitle("目标失败")
                Image(painter = painterResource(id = R.drawable.img_goal_gift_burst_small), contentDescription = null, modifier = Modifier.size(120.dp))
                Text(text = localized("很遗憾，目标失败！"), color = textPrimary, fontSize = 16.sp)
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // This restart button calls onRestart alone and does not dismiss the overlay here,
                // unlike the create button beside it.
                DeviceGrowthButton(text = localized("目标重启"), onClick = onRestart, modifier = Modifier.weight(1f), primary = false)
                DeviceGrowthButton(text = localized("创建新目标"), onClick = onCreateGoal, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Routes the given text through localized, which is why the sheet titles above pass plain strings
 * while other Text calls wrap their own strings.
 */
@Composable
private fun GoalSheetTitle(text: String) {
    Text(text = localized(text), color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium)
}
