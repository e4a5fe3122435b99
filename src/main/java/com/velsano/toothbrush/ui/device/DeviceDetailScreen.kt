/*
 * Renders the device root tab: a top bar, an offline banner while the device is offline, a status
 * card, an avatar animation and today's brushing card, all above the tab bar. Every value comes
 * from the DeviceSettingsViewModel's uiState. The screen asks the view model to refresh on resume
 * while the tab is active and when the refresh item is tapped. It toasts the status error and then
 * clears it, but only while the tab is active. Today's report record feeds two paths:
 * latestBrushSample picks the later timed session and toAvatarScene maps its result to an
 * animation scene, while todayBrushingSessions turns the morning and evening results into labelled
 * rows.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.velsano.toothbrush.R
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppBottomNavBar
import com.velsano.toothbrush.ui.common.AppBottomNavItemModel
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary
import java.time.LocalDate
import java.time.LocalTime

/**
 * Shared by the status card and today's brushing card, so both cards keep the same rounded
 * corners.
 */
private val DeviceDetailCardShape = RoundedCornerShape(20.dp)
private val DeviceDetailOfflineColor = Color(0xFFFF6B4A)

/**
 * 作用：设备详情（设备根标签页之一）：状态、今日刷牙结果形象动画、今日早晚刷牙、刷新，以及设置和离线帮助入口。
 * The bottom bar switches to the calendar (onCalendarClick) and goal (onGoalClick) tabs; the
 * brush-head item opens the device settings through onBrushHeadClick.
 */
@Composable
fun DeviceDetailScreen(
    viewModel: DeviceSettingsViewModel,
    onBrushHeadClick: () -> Unit = {},
    onCalendarClick: () -> Unit = {},
    onGoalClick: () -> Unit = {},
    onDetailSettingsClick: () -> Unit = {},
    onOfflineHelpClick: () -> Unit = {},
    onRefresh: () -> Unit = {},
    isActive: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on every new uiState value, so each section below reads
    // the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // isActive is a key, so the observer sees the current value; the status is fetched again
    // whenever the tab becomes the shown one and on every resume while it is.
    DisposableEffect(lifecycleOwner, viewModel, isActive) {
        // The observer captures isActive from this run of the effect; a change of isActive
        // disposes this observer and registers a new one that holds the new value.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isActive) {
                viewModel.refreshDeviceDetailOnEnter()
            }
        }
        // A lifecycle that is already resumed replays ON_CREATE, ON_START and ON_RESUME to a newly
        // added observer. That is how reactivating the tab triggers an immediate refresh without
        // waiting for a real resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must end with a DisposableEffectResult; the object returned here is what
        // Compose runs when a key changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // A hidden tab keeps its error until it is shown, so the toast is not shown behind another tab.
    LaunchedEffect(uiState.detailStatusErrorMessage, isActive) {
        // With no pending error there is nothing to do; the effect restarts whenever the message
        // or isActive changes.
        val message = uiState.detailStatusErrorMessage ?: return@LaunchedEffect
        if (isActive) {
            showLocalizedToast(context, message)
            // Clearing the message changes the effect's key to null, so the restarted effect
            // returns early and the same error is not toasted twice.
            viewModel.dismissDeviceStatusError()
        }
    }

    // Example: the morning session started at 07:30 with result 1 and the evening session at 21:10
    // with result 2; the evening sample is later, so the scene becomes WARNING.
    val latestSample = uiState.todayToothbrushReportRecord.latestBrushSample()
    val scene = latestSample.toAvatarScene()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray),
    ) {
        DeviceRootTopBar(
            title = uiState.deviceName,
            onSettingsClick = {
                if (uiState.isDeviceOnline) {
                    // Settings open only while the device is online; otherwise the tap shows a
                    // toast and no navigation happens.
                    onDetailSettingsClick()
                } else {
                    showLocalizedToast(context, "设备离线，暂时无法进入设置")
                }
            },
        )
        // weight(1f) gives the scrolling column the height left between the top bar and the bottom
        // bar. verticalScroll needs that bounded height, and it keeps the tab bar pinned at the
        // bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The banner and its 12dp gap appear only while offline and push the status card down
            // by their height.
            if (!uiState.isDeviceOnline) {
                DeviceOfflineBanner(onClick = onOfflineHelpClick)
                Spacer(Modifier.height(12.dp))
            }
            DeviceStatusCard(
                uiState = uiState,
                onBrushHeadClick = onBrushHeadClick,
                onRefreshClick = {
                    viewModel.refreshDeviceDetailOnEnter()
                    onRefresh()
                },
            )
            DeviceAvatarAnimation(scene = scene)
            TodayBrushingCard(record = uiState.todayToothbrushReportRecord)
            Spacer(Modifier.height(16.dp))
        }
        // Index 0 marks the device tab as selected; its own click does nothing because this screen
        // already is that tab.
        DeviceRootBottomBar(
            selectedIndex = 0,
            onDeviceClick = {},
            onCalendarClick = onCalendarClick,
            onGoalClick = onGoalClick,
        )
    }
}

/**
 * Title centred with a settings icon on the right: the header of the three device root tabs.
 */
@Composable
internal fun DeviceRootTopBar(
    title: String,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(56.dp),
    ) {
        // The 64dp side padding keeps the ellipsized title clear of the 24dp icon and its 18dp end
        // inset (42dp in all), while the title stays centred.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 64.dp),
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_settings),
            contentDescription = localized("设置"),
            tint = textPrimary,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 18.dp)
                .size(24.dp)
                .clickable(onClick = onSettingsClick),
        )
    }
}

/**
 * The tab bar of the device root tabs: 0 device, 1 calendar, 2 goal.
 */
@Composable
internal fun DeviceRootBottomBar(
    selectedIndex: Int,
    onDeviceClick: () -> Unit,
    onCalendarClick: () -> Unit,
    onGoalClick: () -> Unit,
) {
    // Each item is selected when its index equals selectedIndex; a value outside 0..2 leaves no
    // item highlighted.
    AppBottomNavBar(
        items = listOf(
            AppBottomNavItemModel(R.drawable.ic_bottom_device_figma, localized("首页"), selectedIndex == 0, onDeviceClick),
            AppBottomNavItemModel(R.drawable.ic_bottom_calendar_figma, localized("日历"), selectedIndex == 1, onCalendarClick),
            AppBottomNavItemModel(R.drawable.ic_bottom_goal_figma, localized("目标"), selectedIndex == 2, onGoalClick),
        ),
    )
}

@Composable
private fun DeviceOfflineBanner(onClick: () -> Unit) {
    // clip runs before background and clickable, so both the fill and the ripple follow the 14dp
    // rounded shape. Padding comes last, so the whole row, padding included, is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_device_wifi_offline_figma),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the message take the remaining width and pushes the arrow to the end.
        Text(
            text = localized("设备已离线，请重新连接"),
            color = DeviceDetailOfflineColor,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_settings_row_arrow_figma),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(16.dp),
        )
    }
}

@Composable
private fun DeviceStatusCard(
    uiState: DeviceSettingsUiState,
    onBrushHeadClick: () -> Unit,
    onRefreshClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DeviceDetailCardShape)
            .background(surfaceWhite)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Example: a batteryPercent of 80 reads "80%".
        DeviceStatusItem(
            iconRes = R.drawable.ic_device_battery_figma,
            text = "${uiState.batteryPercent}%",
        )
        DeviceStatusItem(
            iconRes = if (uiState.isDeviceOnline) R.drawable.ic_device_wifi_online_figma else R.drawable.ic_device_wifi_offline_figma,
            text = localized(if (uiState.isDeviceOnline) "在线" else "离线"),
        )
        // Shows used over total days, e.g. 12/90; the whole item, icon and text, is the target
        // that calls onBrushHeadClick.
        DeviceStatusItem(
            iconRes = R.drawable.ic_device_brush_figma,
            text = "${uiState.brushHeadUsedDays}/${uiState.brushHeadTotalDays}",
            modifier = Modifier.clickable(onClick = onBrushHeadClick),
        )
        // While the status loads the refresh item says so and ignores taps.
        DeviceStatusItem(
            iconRes = R.drawable.ic_device_refresh_figma,
            text = if (uiState.isDetailStatusLoading) localized("刷新中") else "",
            contentDescription = localized("刷新"),
            modifier = Modifier.clickable(enabled = !uiState.isDetailStatusLoading, onClick = onRefreshClick),
        )
    }
}

@Composable
private fun DeviceStatusItem(iconRes: Int, text: String, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // The caller's modifier goes on the row, so a clickable passed in covers the icon and the text
    // together.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = contentDescription,
            tint = Color.Unspecified,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(4.dp))
        // An empty text still keeps the 4dp spacer, so when idle the refresh item is its icon plus
        // a small gap.
        Text(text = text, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * One of the scene's animations, picked once per scene, loops while the screen is shown.
 */
@Composable
private fun DeviceAvatarAnimation(scene: DeviceAvatarScene) {
    // random() throws NoSuchElementException on an empty list, so every scene needs at least one
    // animation resource. Keying remember on scene means a new pick happens only when the scene
    // changes, not on every recomposition.
    val animationRes = remember(scene) { scene.animationResIds.random() }
    // The composition is null until the raw resource has loaded, and LottieAnimation draws nothing
    // until then.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(animationRes))
    // The test tag carries the scene name, so a test can tell which scene is shown without
    // inspecting the animation.
    LottieAnimation(
        composition = composition,
        iterations = LottieConstants.IterateForever,
        modifier = Modifier
            .padding(vertical = 12.dp)
            .size(240.dp)
            .testTag("deviceAvatar:${scene.name}"),
    )
}

@Composable
private fun TodayBrushingCard(record: ToothbrushReportItem?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DeviceDetailCardShape)
            .background(surfaceWhite)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Text(text = localized("今日刷牙"), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // There are always exactly two rows, morning then evening, each with a 12dp gap above it.
        todayBrushingSessions(record).forEach { (session, result) ->
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(id = if (session.icon == SessionIcon.SUN) R.drawable.ic_sun else R.drawable.ic_moon),
                    contentDescription = localized(if (session.icon == SessionIcon.SUN) "早" else "晚"),
                    tint = Color.Unspecified,
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text(text = session.duration, color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(
                    text = localized(result.statusLabel()),
                    color = if (result == CalendarResult.SUCCESS) textPrimary else textHint,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (result == CalendarResult.SUCCESS) primaryAccent else backgroundGray)
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/**
 * Today's morning and evening sessions with their result; a session not brushed yet is IDLE.
 */
internal fun todayBrushingSessions(record: ToothbrushReportItem?): List<Pair<BrushingSession, CalendarResult>> {
    // A null record, as before any report arrives, makes both sessions IDLE.
    val morning = record?.morningSessionResult(isPastDay = false) ?: CalendarResult.IDLE
    val evening = record?.eveningSessionResult(isPastDay = false) ?: CalendarResult.IDLE
    // A missing record falls back to 0 seconds before formatting, so both rows always show a
    // duration.
    return listOf(
        BrushingSession(SessionIcon.SUN, formatBrushDuration(record?.morningBrushDuring ?: 0), morning.toBrushingStatus()) to morning,
        BrushingSession(SessionIcon.MOON, formatBrushDuration(record?.eveningBrushDuring ?: 0), evening.toBrushingStatus()) to evening,
    )
}

/**
 * WARNING and FAILURE both become MISSED, so the status tells only whether a session was done, not
 * how well.
 */
private fun CalendarResult.toBrushingStatus(): BrushingStatus = when (this) {
    CalendarResult.SUCCESS -> BrushingStatus.COMPLETED
    CalendarResult.IDLE -> BrushingStatus.NOT_STARTED
    CalendarResult.WARNING, CalendarResult.FAILURE -> BrushingStatus.MISSED
}

/**
 * The later of the record's two sessions that have a start time; null when neither has one.
 */
internal fun ToothbrushReportItem?.latestBrushSample(): LatestBrushSample? {
    val record = this ?: return null
    // LocalDate.parse expects the ISO year-month-day form. A date that does not parse gives no
    // sample at all, so the scene falls back to NO_DATA.
    val date = runCatching { LocalDate.parse(record.date) }.getOrNull() ?: return null
    // listOfNotNull drops a session whose start time does not parse. maxByOrNull returns null for
    // an empty list and the first of equal maxima, so a tie keeps the morning sample.
    return listOfNotNull(
        timedBrushSample(date, record.morningStart, record.morningResult, record.morningBrushDuring),
        timedBrushSample(date, record.eveningStart, record.eveningResult, record.eveningBrushDuring),
    ).maxByOrNull { it.occurredAt }?.sample
}

private fun timedBrushSample(date: LocalDate, start: String, result: Int, seconds: Int): TimedBrushSample? {
    // Surrounding spaces are trimmed first. LocalTime.parse accepts forms such as 07:30 or
    // 07:30:15, and a blank or malformed start yields null.
    val time = runCatching { LocalTime.parse(start.trim()) }.getOrNull() ?: return null
    // Joining the record's date with the start time gives the LocalDateTime that maxByOrNull
    // compares.
    return TimedBrushSample(date.atTime(time), LatestBrushSample(result, seconds))
}

/**
 * Result 1 reached the set time, 2 was short of it; anything else (under 30 s) failed.
 */
internal fun LatestBrushSample?.toAvatarScene(): DeviceAvatarScene = when (this?.result) {
    // A null sample gives NO_DATA, whether there was no record, no parseable date or no timed
    // session.
    null -> DeviceAvatarScene.NO_DATA
    1 -> DeviceAvatarScene.COMPLETED
    2 -> DeviceAvatarScene.WARNING
    else -> DeviceAvatarScene.FAILURE
}
