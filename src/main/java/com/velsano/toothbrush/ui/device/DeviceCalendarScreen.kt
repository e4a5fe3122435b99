/*
 * Renders the toothbrush brushing calendar and routes every user action back into
 * DeviceSettingsViewModel. Each recomposition reads the view model's ui state and rebuilds one
 * CalendarVisualSpec from it with buildCalendarVisualSpec. The header, the week strip or month
 * grid, the summary card and the detail sheet all draw from that one spec, so they always agree on
 * the selected date and month. Session results come from brushSessionResult, and day cells come
 * from calendarCellType. Which bottom sheet is open is kept only in this screen's composition and
 * is not stored in the view model.
 */
package com.velsano.toothbrush.ui.device

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.velsano.toothbrush.R
import com.velsano.toothbrush.data.provisioning.ToothbrushReportItem
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary
import io.github.taltevio.composecalendar.CalendarState
import io.github.taltevio.composecalendar.StaticCalendar
import io.github.taltevio.composecalendar.header.MonthState
import io.github.taltevio.composecalendar.selection.EmptySelectionState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

internal val CalendarOnSurface = Color(0xFF1F1F1F)
internal val CalendarMuted = Color(0xFF999999)
internal val CalendarMonthPopupHeaderHeight = 36.dp
private val CalendarCardShape = RoundedCornerShape(20.dp)
/**
 * Scrim colour behind DeviceGrowthSheet, which covers the whole screen while a sheet is open.
 */
private val CalendarOverlayColor = Color(0x800A0A0A)
private val CalendarSheetBackground = Color(0xFFF1F1F1)

/**
 * 作用：刷牙日历（设备根标签页之一）：周报/月报、按月切换、每日结果、当日早晚刷牙详情和状态说明。
 */
@Composable
fun DeviceCalendarScreen(
    viewModel: DeviceSettingsViewModel,
    onSettingsClick: () -> Unit = {},
    onNavigateToDevice: () -> Unit = {},
    onNavigateToGoal: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on every ui state emission. Everything below, the spec
    // included, is derived from this value again on each pass.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The open sheet is screen-local state. Only one sheet can be shown at a time, and NONE means
    // no sheet is open.
    var overlay by remember { mutableStateOf(CalendarOverlayState.NONE) }
    // Read on each recomposition, so if the day changes while the screen is open, the next
    // recomposition uses the new date.
    val today = LocalDate.now()
    // Recomputed on every recomposition without caching. It stays cheap because the work is
    // bounded: seven week days plus at most 31 month cells.
    val spec = buildCalendarVisualSpec(uiState, today)

    // Keyed on the view model instance, so the request is made once when the screen enters
    // composition. It asks for reports without forcing a reload.
    LaunchedEffect(viewModel) {
        viewModel.loadToothbrushReports(force = false)
    }
    // Keyed on the message text. Clearing the message back to null after the toast changes the
    // key, so the same error arriving again later still shows a new toast.
    LaunchedEffect(uiState.toothbrushReportErrorMessage) {
        uiState.toothbrushReportErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.dismissToothbrushReportError()
        }
    }

    // A Box lets the sheet declared after the Column draw on top of the whole screen, including
    // both bars.
    Box(modifier = modifier.fillMaxSize().background(backgroundGray)) {
        Column(modifier = Modifier.fillMaxSize()) {
            DeviceRootTopBar(title = uiState.deviceName, onSettingsClick = onSettingsClick)
            // weight(1f) gives the scrolling area all the height left between the top bar and the
            // bottom bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                // Switching tabs sets the period and immediately asks for that period's reports.
                ReportPeriodTabs(
                    period = uiState.reportPeriod,
                    onSelect = { period ->
                        viewModel.setReportPeriod(period)
                        viewModel.loadToothbrushReports(force = false)
                    },
                )
                Spacer(Modifier.height(12.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(CalendarCardShape)
                        .background(surfaceWhite)
                        .padding(12.dp),
                ) {
                    // The header's month chevrons and the month label both write to the view
                    // model's selected month label. The calendar below follows that label.
                    CalendarHeaderRow(
                        uiState = uiState,
                        spec = spec,
                        onMonthSelected = viewModel::setSelectedMonthLabel,
                        onToggleMonthOverview = viewModel::toggleMonthOverview,
                        onBackToToday = {
                            viewModel.setSelectedMonthLabel(currentReportMonthLabel())
                            viewModel.selectReportDate(today.toString())
                            // The week shown follows the selected date, so this week is loaded.
                            if (uiState.reportPeriod == ReportPeriod.WEEK) viewModel.loadToothbrushReports(force = true)
                        },
                        onStatusInfoClick = { overlay = CalendarOverlayState.STATUS_INFO },
                    )
                    // The year/month picker shows only in month mode while the month overview is
                    // toggled on. Picking a month also hides it.
                    if (uiState.reportPeriod == ReportPeriod.MONTH && uiState.showMonthOverview) {
                        CalendarMonthPicker(
                            selectedMonth = parseReportMonthLabel(uiState.selectedMonthLabel) ?: YearMonth.from(today),
                            onMonthSelected = { month ->
                                viewModel.setSelectedMonthLabel(month.toReportMonthLabel())
                                viewModel.setMonthOverviewVisible(false)
                            },
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    when (uiState.reportPeriod) {
                        // The fallback is the ISO string of today, which matches the ISO date
                        // strings the spec gives each week day. With no selected date, today is
                        // therefore highlighted.
                        ReportPeriod.WEEK -> CalendarWeekStrip(
                            weekDays = spec.weekDays,
                            selectedDate = uiState.selectedReportDate ?: today.toString(),
                            onDayClick = viewModel::selectReportDate,
                        )
                        // In month mode, a tap both selects the day and opens the detail sheet,
                        // while a tap in the week strip only selects the day.
                        ReportPeriod.MONTH -> CalendarMonthGrid(
                            month = parseReportMonthLabel(uiState.selectedMonthLabel) ?: YearMonth.from(today),
                            cells = spec.monthCells,
                            today = today,
                            onDayClick = { date ->
                                viewModel.selectReportDate(date)
                                overlay = CalendarOverlayState.DAY_DETAIL
                            },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The summary card shows the selected date's morning and evening sessions. Tapping
                // it opens the same detail sheet that a month-grid tap opens.
                CalendarSummaryCard(
                    title = spec.detailTitle,
                    rows = spec.summaryRows,
                    onClick = { overlay = CalendarOverlayState.DAY_DETAIL },
                )
                Spacer(Modifier.height(16.dp))
            }
            // Index 1 marks the calendar tab as current. Its own click does nothing because this
            // screen is already showing.
            DeviceRootBottomBar(
                selectedIndex = 1,
                onDeviceClick = onNavigateToDevice,
                onCalendarClick = {},
                onGoalClick = onNavigateToGoal,
            )
        }

        when (overlay) {
            CalendarOverlayState.NONE -> Unit
            // this is the sheet's ColumnScope, which the status info content builder is given so
            // it can lay out inside the sheet.
            CalendarOverlayState.STATUS_INFO -> DeviceGrowthSheet(onDismiss = { overlay = CalendarOverlayState.NONE }) {
                DeviceGrowthContent.statusInfoSheet(this)
                Spacer(Modifier.height(24.dp))
                DeviceGrowthButton(text = localized("知道了"), onClick = { overlay = CalendarOverlayState.NONE })
            }
            CalendarOverlayState.DAY_DETAIL -> DeviceGrowthSheet(onDismiss = { overlay = CalendarOverlayState.NONE }) {
                // The title and rows come from the spec built on this pass. After a day tap, the
                // sheet shows that day once the view model's new selected date reaches uiState.
                Text(text = localized(spec.detailTitle), color = CalendarOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                spec.detailRows.forEach { row ->
                    Spacer(Modifier.height(16.dp))
                    CalendarDetailRow(row)
                }
                Spacer(Modifier.height(24.dp))
                DeviceGrowthButton(text = localized("关闭"), onClick = { overlay = CalendarOverlayState.NONE })
            }
        }
    }
}

@Composable
private fun ReportPeriodTabs(period: ReportPeriod, onSelect: (ReportPeriod) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(surfaceWhite)
            .padding(4.dp),
    ) {
        // Labels are passed to localized when drawn, so the Chinese strings act as lookup keys.
        listOf(ReportPeriod.WEEK to "周报", ReportPeriod.MONTH to "月报").forEach { (value, label) ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (period == value) primaryAccent else surfaceWhite)
                    .clickable { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = localized(label), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun CalendarHeaderRow(
    uiState: DeviceSettingsUiState,
    spec: CalendarVisualSpec,
    onMonthSelected: (String) -> Unit,
    onToggleMonthOverview: () -> Unit,
    onBackToToday: () -> Unit,
    onStatusInfoClick: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (uiState.reportPeriod == ReportPeriod.MONTH) {
            // Falls back to the current month when the spec's label cannot be parsed. The chevrons
            // then step from there.
            val month = parseReportMonthLabel(spec.monthLabel) ?: YearMonth.now()
            // YearMonth handles the year rollover, so going back from January gives December of
            // the previous year, and going forward from December gives January.
            CalendarChevron(contentDescription = "上个月", pointsLeft = true) { onMonthSelected(month.minusMonths(1).toReportMonthLabel()) }
            Row(
                modifier = Modifier.clickable(onClick = onToggleMonthOverview).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = spec.monthLabel, color = CalendarOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Icon(
                    painter = painterResource(id = R.drawable.ic_calendar_month_dropdown_figma),
                    contentDescription = localized("选择年月"),
                    tint = Color.Unspecified,
                    modifier = Modifier.size(16.dp),
                )
            }
            CalendarChevron(contentDescription = "下个月", pointsLeft = false) { onMonthSelected(month.plusMonths(1).toReportMonthLabel()) }
        } else {
            // Both ends must parse as ISO dates. Otherwise the range text is empty.
            val first = spec.weekDays.firstOrNull()?.date?.let(::parseReportDateOrNull)
            val last = spec.weekDays.lastOrNull()?.date?.let(::parseReportDateOrNull)
            // The range is shown as month.day - month.day without zero padding. A week that
            // crosses a month boundary shows a different month on each side.
            Text(
                text = if (first != null && last != null) "${first.monthValue}.${first.dayOfMonth} - ${last.monthValue}.${last.dayOfMonth}" else "",
                color = CalendarOnSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The weighted spacer pushes the back-to-today pill and the status info icon to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        Text(
            text = localized("回到今日"),
            color = CalendarOnSurface,
            fontSize = 12.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(backgroundGray)
                .clickable(onClick = onBackToToday)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The status info icon is wrapped in a Box so the whole icon area can be tapped to open
        // the status info sheet.
        Box(modifier = Modifier.clickable(onClick = onStatusInfoClick)) {
            DeviceGrowthContent.statusInfoIcon()
        }
    }
}

@Composable
private fun CalendarChevron(contentDescription: String, pointsLeft: Boolean, onClick: () -> Unit) {
    Icon(
        painter = painterResource(id = R.drawable.ic_calendar_popup_chevron_figma),
        contentDescription = localized(contentDescription),
        tint = Color.Unspecified,
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(6.dp)
            .rotate(if (pointsLeft) 180f else 0f),
    )
}

/**
 * 选择年月: a year with its twelve months; the chosen month becomes the report month.
 */
@Composable
private fun CalendarMonthPicker(selectedMonth: YearMonth, onMonthSelected: (YearMonth) -> Unit) {
    // The browsed year is local to the picker and resets to the selected month's year whenever
    // selectedMonth changes. Paging years doesn't touch the view model until a month is tapped.
    var year by remember(selectedMonth) { mutableIntStateOf(selectedMonth.year) }
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = localized("年份"), color = CalendarMuted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            CalendarChevron(contentDescription = "上一年", pointsLeft = true) { year -= 1 }
            Text(text = "${year}年", color = CalendarOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            CalendarChevron(contentDescription = "下一年", pointsLeft = false) { year += 1 }
        }
        (1..12).chunked(4).forEach { months ->
            Row(modifier = Modifier.fillMaxWidth()) {
                months.forEach { monthValue ->
                    val month = YearMonth.of(year, monthValue)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(4.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (month == selectedMonth) primaryAccent else backgroundGray)
                            .clickable { onMonthSelected(month) }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "${monthValue}月", color = CalendarOnSurface, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun CalendarWeekStrip(
    weekDays: List<CalendarWeekDayData>,
    selectedDate: String,
    onDayClick: (String) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        weekDays.forEach { day ->
            val isSelected = day.date == selectedDate
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 2.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isSelected) primaryAccent else surfaceWhite)
                    .clickable { day.date?.let(onDayClick) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = localized(day.weekday), color = CalendarMuted, fontSize = 12.sp)
                Text(text = day.day.toString(), color = CalendarOnSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The slots list holds the morning result then the evening result, drawing two
                // icons stacked under the day number.
                day.slots.forEach { result ->
                    Spacer(Modifier.height(4.dp))
                    CalendarStatusIcon(result = result, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/**
 * The month grid through the calendar library: no month header of its own (the header row above
 * switches months), the Chinese weekday row, and one status cell per day of the month.
 */
@Composable
private fun CalendarMonthGrid(
    month: YearMonth,
    cells: List<CalendarMonthCellData>,
    today: LocalDate,
    onDayClick: (String) -> Unit,
) {
    // The library state is rebuilt only when the month changes. EmptySelectionState means the
    // library tracks no selection, and taps are handled in dayContent instead.
    val calendarState = remember(month) { CalendarState(MonthState(month), EmptySelectionState) }
    // Cells are looked up by ISO date string. Cells without a date are dropped before indexing.
    val cellsByDate = cells.filter { it.date != null }.associateBy { it.date }
    StaticCalendar(
        firstDayOfWeek = DayOfWeek.MONDAY,
        today = today,
        showAdjacentMonths = false,
        calendarState = calendarState,
        monthHeader = DeviceGrowthContent.calendarMonth,
        daysOfWeekHeader = DeviceGrowthContent.weekHeader,
        dayContent = { dayState ->
            val date = dayState.date.toString()
            val type = cellsByDate[date]?.type ?: CalendarMonthCellType.EMPTY
            // Only days that have already come can be opened.
            val canOpen = type != CalendarMonthCellType.FUTURE && type != CalendarMonthCellType.EMPTY
            Column(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (dayState.isCurrentDay) primaryAccent else surfaceWhite)
                    .clickable(enabled = canOpen) { onDayClick(date) }
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .testTag("calendarDay:$date"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = dayState.date.dayOfMonth.toString(),
                    color = if (type == CalendarMonthCellType.FUTURE) CalendarMuted else CalendarOnSurface,
                    fontSize = 14.sp,
                )
                // FUTURE and EMPTY cells have no icon. A spacer of the same 16 dp height keeps the
                // day numbers aligned across the row.
                type.toCalendarResultOrNull()?.let { result ->
                    CalendarStatusIcon(result = result, modifier = Modifier.size(16.dp))
                } ?: Spacer(Modifier.height(16.dp))
            }
        },
    )
}

@Composable
private fun CalendarSummaryCard(title: String, rows: List<CalendarSummaryRowData>, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CalendarCardShape)
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(text = localized(title), color = CalendarOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        rows.forEach { row ->
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(id = row.kind.summaryIconRes()),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text(text = localized(row.label), color = CalendarOnSurface, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The duration is already formatted text from formatBrushDuration, so it is shown
                // as is, without localized.
                Text(text = row.duration, color = CalendarMuted, fontSize = 14.sp)
                Spacer(Modifier.width(10.dp))
                CalendarStatusIcon(result = row.result, modifier = Modifier.size(20.dp))
            }
        }
    }
}

@Composable
private fun CalendarDetailRow(row: CalendarDetailRowData) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon depends on the session's result, and for SUCCESS also on its kind. See
        // detailIconRes below.
        CalendarRawIcon(resId = row.detailIconRes(), contentDescription = null, modifier = Modifier.size(36.dp))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = localized(row.label), color = CalendarOnSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(text = row.timeRange, color = CalendarMuted, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(text = localized(row.result.statusLabel()), color = CalendarOnSurface, fontSize = 14.sp)
            // The duration string includes its prefix text, so localized is given the whole
            // combined string.
            Text(text = localized(row.duration), color = CalendarMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Legend row of the status info sheet: the status icon and its meaning.
 */
@Composable
internal fun CalendarStatusInfoRow(label: String, result: CalendarResult) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CalendarStatusIcon(result = result, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = label, color = CalendarOnSurface, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

@Composable
internal fun CalendarStatusIcon(result: CalendarResult, modifier: Modifier = Modifier) {
    val resId = when (result) {
        CalendarResult.SUCCESS -> R.raw.ic_calendar_status_success_figma
        CalendarResult.WARNING -> R.raw.ic_calendar_status_warning_figma
        CalendarResult.FAILURE -> R.raw.ic_calendar_status_failure_figma
        CalendarResult.IDLE -> R.raw.ic_calendar_status_idle_figma
    }
    // The status label doubles as the accessibility description, so screen readers announce the
    // result rather than an icon name.
    CalendarRawIcon(resId = resId, contentDescription = localized(result.statusLabel()), modifier = modifier)
}

/**
 * The calendar's Figma icons are raw SVG files, drawn through coil's SVG decoder.
 */
@Composable
private fun CalendarRawIcon(resId: Int, contentDescription: String?, modifier: Modifier) {
    val context = LocalContext.current
    // The request is rebuilt only when the resource id changes. The context captured on first
    // composition is kept with it.
    val request = remember(resId) {
        ImageRequest.Builder(context)
            .data(Uri.parse("android.resource://${context.packageName}/$resId"))
            .decoderFactory(SvgDecoder.Factory())
            .build()
    }
    AsyncImage(model = request, contentDescription = contentDescription, modifier = modifier)
}

/**
 * A bottom sheet over a dimmed screen; a tap outside the sheet dismisses it.
 */
@Composable
internal fun DeviceGrowthSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The scrim fills the screen and dismisses on tap. The sheet inside consumes its own taps.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CalendarOverlayColor)
            .clickable(onClick = onDismiss),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp))
                .background(CalendarSheetBackground)
                // Consumes taps so they don't reach the dismissing overlay.
                .clickable(onClick = {})
                .navigationBarsPadding()
                .padding(start = 26.dp, end = 26.dp, top = 36.dp, bottom = 32.dp),
            content = content,
        )
    }
}

@Composable
internal fun DeviceGrowthButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
) {
    // primary only picks the background colour, and enabled only controls clicks. A non-primary
    // button can still be tapped.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(if (primary) primaryAccent else disabledButton)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    }
}

/**
 * Everything the calendar draws, from the reports of the selected period: the week around the
 * selected date, the selected month's day cells, and the selected date's sessions.
 */
internal fun buildCalendarVisualSpec(state: DeviceSettingsUiState, today: LocalDate): CalendarVisualSpec {
    // Reports are indexed by date string. If two records share a date, associateBy keeps the later
    // one.
    val records = state.toothbrushReportRecords.associateBy { it.date }
    // A missing or unparseable selected date falls back to today.
    val selectedDate = state.selectedReportDate?.let(::parseReportDateOrNull) ?: today
    val selected = records[selectedDate.toString()]
    // A past day's unbrushed session counts as FAILURE, while the same session on today is still
    // IDLE.
    val isPast = selectedDate.isBefore(today)
    val morning = selected?.morningSessionResult(isPast) ?: CalendarResult.IDLE
    val evening = selected?.eveningSessionResult(isPast) ?: CalendarResult.IDLE
    // Weeks start on Monday. A selected Sunday maps to the Monday six days earlier, and a selected
    // Monday maps to itself.
    val weekStart = selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // Offsets 0 to 6 give the seven days from Monday to Sunday. Each day is judged against today
    // on its own, so a week containing today mixes past and open days.
    val weekDays = (0L until 7L).map { offset ->
        val date = weekStart.plusDays(offset)
        val record = records[date.toString()]
        CalendarWeekDayData(
            weekday = date.dayOfWeek.toChineseWeekLabel(),
            day = date.dayOfMonth,
            date = date.toString(),
            slots = listOf(
                record?.morningSessionResult(date.isBefore(today)) ?: CalendarResult.IDLE,
                record?.eveningSessionResult(date.isBefore(today)) ?: CalendarResult.IDLE,
            ),
        )
    }
    // The month comes from the selected month label, not from the selected date. The month grid
    // can therefore show a different month from the week and the detail sheet.
    val month = parseReportMonthLabel(state.selectedMonthLabel) ?: YearMonth.from(today)
    // One cell per day of the month, from 28 to 31 cells. A leap-year February gets 29.
    val monthCells = (1..month.lengthOfMonth()).map { day ->
        val date = month.atDay(day)
        CalendarMonthCellData(day = day, date = date.toString(), type = calendarCellType(date, records[date.toString()], today))
    }
    return CalendarVisualSpec(
        monthLabel = month.toReportMonthLabel(),
        summaryRows = listOf(
            CalendarSummaryRowData(CalendarSessionKind.MORNING, formatBrushDuration(selected?.morningBrushDuring ?: 0), "早间刷牙", morning),
            CalendarSummaryRowData(CalendarSessionKind.EVENING, formatBrushDuration(selected?.eveningBrushDuring ?: 0), "晚间刷牙", evening),
        ),
        weekDays = weekDays,
        monthCells = monthCells,
        detailTitle = "$selectedDate 刷牙详情",
        detailRows = listOf(
            CalendarDetailRowData(
                CalendarSessionKind.MORNING, "早间刷牙", timeRange(selected?.morningStart, selected?.morningEnd),
                "刷牙时长 " + formatBrushDuration(selected?.morningBrushDuring ?: 0), morning,
            ),
            CalendarDetailRowData(
                CalendarSessionKind.EVENING, "晚间刷牙", timeRange(selected?.eveningStart, selected?.eveningEnd),
                "刷牙时长 " + formatBrushDuration(selected?.eveningBrushDuring ?: 0), evening,
            ),
        ),
    )
}

/**
 * A session that was not brushed is IDLE while its day is still running and FAILURE afterwards;
 * a brushed one is SUCCESS for result 1 (set time reached), WARNING for 2 (30 s up to the set
 * time) and FAILURE otherwise (under 30 s).
 */
internal fun brushSessionResult(result: Int, start: String, seconds: Int, isPastDay: Boolean): CalendarResult = when {
    // A session counts as not brushed only when its start is blank and its seconds are zero or
    // below. A session with a start time but 0 seconds falls through to the result code.
    start.isBlank() && seconds <= 0 -> if (isPastDay) CalendarResult.FAILURE else CalendarResult.IDLE
    // For example, result 2 with any start gives WARNING. Result 0 or 3 gives FAILURE, even on
    // today.
    result == 1 -> CalendarResult.SUCCESS
    result == 2 -> CalendarResult.WARNING
    else -> CalendarResult.FAILURE
}

internal fun ToothbrushReportItem.morningSessionResult(isPastDay: Boolean): CalendarResult =
    brushSessionResult(morningResult, morningStart, morningBrushDuring, isPastDay)

internal fun ToothbrushReportItem.eveningSessionResult(isPastDay: Boolean): CalendarResult =
    brushSessionResult(eveningResult, eveningStart, eveningBrushDuring, isPastDay)

/**
 * A day shows its best session: both sessions done well is SUCCESS, any brushing is WARNING,
 * sessions still open do not count. Days without a report have no data (IDLE).
 */
internal fun calendarCellType(date: LocalDate, record: ToothbrushReportItem?, today: LocalDate): CalendarMonthCellType {
    // The FUTURE check comes first, so a future day shows as FUTURE even if a report exists for
    // it.
    if (date.isAfter(today)) return CalendarMonthCellType.FUTURE
    // A day with no report shows IDLE even in the past. A session on a day that has a report
    // becomes FAILURE once that day is over.
    val report = record ?: return CalendarMonthCellType.IDLE
    val isPast = date.isBefore(today)
    // IDLE sessions are dropped, so today's still-open sessions don't pull the day down.
    val decided = listOf(report.morningSessionResult(isPast), report.eveningSessionResult(isPast))
        .filter { it != CalendarResult.IDLE }
    return when {
        decided.isEmpty() -> CalendarMonthCellType.IDLE
        // Example: today with morning SUCCESS and evening IDLE leaves one decided session, giving
        // WARNING. A past day with both FAILURE gives FAILURE. A past day with morning SUCCESS and
        // evening FAILURE gives WARNING.
        decided.size == 2 && decided.all { it == CalendarResult.SUCCESS } -> CalendarMonthCellType.SUCCESS
        decided.any { it == CalendarResult.SUCCESS || it == CalendarResult.WARNING } -> CalendarMonthCellType.WARNING
        else -> CalendarMonthCellType.FAILURE
    }
}

/**
 * FUTURE and EMPTY map to null, which the grid turns into a blank spacer instead of an icon.
 */
private fun CalendarMonthCellType.toCalendarResultOrNull(): CalendarResult? = when (this) {
    CalendarMonthCellType.SUCCESS -> CalendarResult.SUCCESS
    CalendarMonthCellType.WARNING -> CalendarResult.WARNING
    CalendarMonthCellType.FAILURE -> CalendarResult.FAILURE
    CalendarMonthCellType.IDLE -> CalendarResult.IDLE
    CalendarMonthCellType.FUTURE, CalendarMonthCellType.EMPTY -> null
}

/**
 * The returned labels are passed to localized by the callers, so they work as lookup keys.
 */
internal fun CalendarResult.statusLabel(): String = when (this) {
    CalendarResult.SUCCESS -> "已刷完"
    CalendarResult.WARNING -> "没刷好"
    CalendarResult.FAILURE -> "未刷牙"
    CalendarResult.IDLE -> "未开始"
}

private fun CalendarSessionKind.summaryIconRes(): Int = when (this) {
    CalendarSessionKind.MORNING -> R.drawable.ic_calendar_morning_summary_figma
    CalendarSessionKind.MIDDAY -> R.drawable.ic_calendar_midday_summary_figma
    CalendarSessionKind.EVENING -> R.drawable.ic_calendar_evening_summary_figma
}

/**
 * Only SUCCESS picks the icon by session. EVENING gets its own icon, and any other kind uses the
 * morning icon.
 */
private fun CalendarDetailRowData.detailIconRes(): Int = when (result) {
    CalendarResult.SUCCESS -> if (kind == CalendarSessionKind.EVENING) R.raw.ic_calendar_detail_evening_figma else R.raw.ic_calendar_detail_morning_figma
    CalendarResult.WARNING -> R.raw.ic_calendar_detail_warning_figma
    CalendarResult.FAILURE -> R.raw.ic_calendar_detail_failure_figma
    CalendarResult.IDLE -> R.raw.ic_calendar_status_idle_figma
}

/**
 * With no start the range is "--". A start without an end yields the start followed by a trailing
 * dash.
 */
private fun timeRange(start: String?, end: String?): String =
    if (start.isNullOrBlank()) "--" else "$start-${end.orEmpty()}"

/**
 * 130 s reads "2分10秒", 120 s "2分钟", 45 s "45秒".
 */
internal fun formatBrushDuration(seconds: Int): String {
    // Negative input is clamped, so -5 reads "0秒".
    val safe = seconds.coerceAtLeast(0)
    return when {
        safe < 60 -> "${safe}秒"
        // Exact minutes drop the seconds part, so 60 reads "1分钟".
        safe % 60 == 0 -> "${safe / 60}分钟"
        else -> "${safe / 60}分${safe % 60}秒"
    }
}

internal fun DayOfWeek.toChineseWeekLabel(): String = when (this) {
    DayOfWeek.MONDAY -> "一"
    DayOfWeek.TUESDAY -> "二"
    DayOfWeek.WEDNESDAY -> "三"
    DayOfWeek.THURSDAY -> "四"
    DayOfWeek.FRIDAY -> "五"
    DayOfWeek.SATURDAY -> "六"
    DayOfWeek.SUNDAY -> "日"
}

/**
 * Returns null for any string that isn't an ISO yyyy-MM-dd date instead of throwing.
 */
private fun parseReportDateOrNull(date: String): LocalDate? = runCatching { LocalDate.parse(date) }.getOrNull()

/**
 * "2024年5月" as the view model writes report month labels.
 */
private fun parseReportMonthLabel(label: String): YearMonth? {
    // find, not matchEntire, so text around the label is tolerated. The year must be exactly four
    // digits, and the month one or two digits.
    val match = Regex("""(\d{4})年(\d{1,2})月""").find(label.trim()) ?: return null
    // A month out of range, such as 13 or 0, makes YearMonth.of throw. runCatching turns that into
    // null.
    return runCatching { YearMonth.of(match.groupValues[1].toInt(), match.groupValues[2].toInt()) }.getOrNull()
}

/**
 * The month is written without zero padding, so the labels it produces parse back through
 * parseReportMonthLabel.
 */
private fun YearMonth.toReportMonthLabel(): String = "${year}年${monthValue}月"
