/*
 * Builds the device settings page from DeviceSettingsViewModel's uiState. The page is a scrolling
 * column of cards whose rows call view-model setters directly, with sheets drawn over it inside a
 * Box. Whether the rename, brush-head reset and unbind sheets show is held in uiState and toggled
 * through view-model calls, while the info sheets and the time-slot sheet are held in locally
 * remembered state. Every option row is one generic chip group fed by an enum's entries and a
 * label function, and every sheet, whether confirming or informational, goes through
 * SettingsSheet. Settings are fetched once on entry; error messages are toasted and then consumed.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * SettingsSheetShape rounds only the top corners because the sheet sits flush with the bottom
 * edge.
 */
private val SettingsCardShape = RoundedCornerShape(24.dp)
private val SettingsChipShape = RoundedCornerShape(20.dp)
private val SettingsSheetShape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp)
private val SettingsSheetBackground = Color(0xFFF1F1F1)
private val SettingsOverlayColor = Color(0x800A0A0A)
private val SettingsTitleText = Color(0xFF0A0A0A)
private val SettingsSecondaryText = Color(0xFF787878)

/**
 * 设备设置页：功能设置（出膏量、清洁模式、刷牙时长、刷牙次数与时间段、定时提醒、音量、出膏方式）、
 * 设备名称与刷头、通用设置入口，以及解绑牙刷。
 *
 * Each setting is shown at once and saved by the view model, which puts it back and sets
 * actionErrorMessage when the backend refuses; that message is toasted here. Sharing, firmware,
 * legal info, factory reset and unbinding are offered to the owner only.
 */
@Composable
fun DeviceSettingsScreen(
    viewModel: DeviceSettingsViewModel,
    onNavigateBack: () -> Unit = {},
    onNavigateToVoiceSettings: () -> Unit = {},
    onNavigateToDeviceSharing: () -> Unit = {},
    onNavigateToFirmwareUpdate: () -> Unit = {},
    onUnbindConfirm: () -> Unit = {},
    onNavigateToLegalInfo: () -> Unit = {},
    onNavigateToFactoryReset: () -> Unit = {},
    onRenamed: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Null means no info sheet. This value and showTimeSlotSheet are remembered locally, so both
    // reset when the screen leaves composition.
    var infoSheet by remember { mutableStateOf<SettingsInfoSheetType?>(null) }
    var showTimeSlotSheet by remember { mutableStateOf(false) }

    // Once per entry: the device's saved settings replace what the state held.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs on first composition only, not on the recompositions that state
        // updates cause.
        viewModel.refreshDeviceSettingsOnEnter()
    }
    // Keyed on the message: consuming it sets the key back to null, so an identical message raised
    // later still restarts the effect and is toasted again.
    LaunchedEffect(uiState.actionErrorMessage) {
        uiState.actionErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.consumeActionErrorMessage()
        }
    }

    AppScreen(modifier = modifier) {
        // A Box lets the sheet chosen below draw over the scrolling content, since later children
        // are painted on top.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                DeviceSettingsTopBar(title = localized("设置"), onBack = onNavigateBack, bottomPadding = 0.dp)
                // weight(1f) bounds the scrolling column to the height below the top bar; spacedBy
                // puts 16dp between the cards and the section titles.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(start = 11.dp, top = 12.dp, end = 11.dp, bottom = 36.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    SettingsCard {
                        SettingsNavigationRow(
                            title = localized("设备名称"),
                            value = uiState.deviceName,
                            onClick = viewModel::showRenameDialog,
                        )
                        SettingsNavigationRow(
                            title = localized("重置刷头使用天数"),
                            value = AppLocalizer.localize(
                                "${uiState.brushHeadUsedDays}/${uiState.brushHeadTotalDays}天",
                                "${uiState.brushHeadUsedDays}/${uiState.brushHeadTotalDays} days",
                            ),
                            onClick = viewModel::showBrushHeadResetDialog,
                        )
                    }

                    SettingsSectionTitle(localized("功能设置"))
                    SettingsCard {
                        // Chips appear in the enum's declaration order, and the view model
                        // receives an entry only when it differs from the current one.
                        SettingsOptionGroup(
                            iconRes = R.drawable.ic_settings_paste_amount_figma,
                            title = localized("出膏量"),
                            onInfoClick = { infoSheet = SettingsInfoSheetType.PASTE_AMOUNT },
                            options = PasteAmountAgeGroup.entries,
                            selected = uiState.pasteAmountAgeGroup,
                            label = { it.settingsLabel() },
                            onSelect = viewModel::setPasteAmountAgeGroup,
                        )
                        SettingsOptionGroup(
                            iconRes = R.drawable.ic_settings_clean_mode_figma,
                            title = localized("清洁模式"),
                            onInfoClick = { infoSheet = SettingsInfoSheetType.CLEAN_MODE },
                            options = CleanMode.entries,
                            selected = uiState.cleanMode,
                            label = { it.settingsLabel() },
                            onSelect = viewModel::setCleanMode,
                        )
                        SettingsOptionGroup(
                            iconRes = R.drawable.ic_settings_duration_figma,
                            title = localized("刷牙时长"),
                            onInfoClick = { infoSheet = SettingsInfoSheetType.BRUSHING_DURATION },
                            options = BrushingDurationOption.entries,
                            selected = uiState.brushingDuration,
                            label = { "${it.seconds}s" },
                            onSelect = viewModel::setBrushingDuration,
                        )
                        SettingsOptionGroup(
                            iconRes = R.drawable.ic_settings_frequency_figma,
                            title = localized("刷牙次数"),
                            onInfoClick = { infoSheet = SettingsInfoSheetType.BRUSHING_FREQUENCY },
                            options = BrushingFrequencyOption.entries,
                            selected = uiState.brushingFrequency,
                            label = { localized("每天${it.timesPerDay}次") },
                            onSelect = viewModel::setBrushingFrequency,
                        )
                        // Opens the locally held time-slot sheet rather than a sheet driven by the
                        // view model.
                        SettingsNavigationRow(
                            title = localized("设置刷牙时间段"),
                            value = uiState.selectedTimeSlotLabel(),
                            onClick = { showTimeSlotSheet = true },
                        )
                        SettingsTimerReminder(
                            enabled = uiState.timerEnabled,
                            selected = uiState.timerReminderOption,
                            onEnabledChange = viewModel::setTimerEnabled,
                            onSelect = viewModel::setTimerReminderOption,
                        )
                        // No onInfoClick is passed, so the volume group shows no info icon.
                        SettingsOptionGroup(
                            iconRes = R.drawable.ic_settings_volume_figma,
                            title = localized("音量设置"),
                            options = VolumeLevel.entries,
                            selected = uiState.volumeLevel,
                            label = { it.settingsLabel() },
                            onSelect = viewModel::setVolumeLevel,
                        )
                        // On: one press starts the paste and the next stops it; off: paste while the key is held.
                        SettingsGroupHeader(iconRes = R.drawable.ic_paste_mode, title = localized("连续出膏"), onInfoClick = null) {
                            // The switch is on exactly when pasteMode is CONTINUOUS; turning it
                            // off selects LONG_PRESS.
                            SettingsSwitch(
                                checked = uiState.pasteMode == PasteMode.CONTINUOUS,
                                onCheckedChange = { viewModel.setPasteMode(if (it) PasteMode.CONTINUOUS else PasteMode.LONG_PRESS) },
                                tag = "deviceSettingsPasteModeSwitch",
                            )
                        }
                        Text(
                            text = localized(uiState.pasteMode.description),
                            color = SettingsSecondaryText,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        // The button keeps only its own pressed state and reads nothing from
                        // uiState.
                        ContinuousPasteButton()
                    }

                    SettingsSectionTitle(localized("通用设置"))
                    SettingsCard {
                        SettingsEntryRow(R.drawable.ic_settings_general_voice_figma, localized("语音设置"), onNavigateToVoiceSettings)
                        // Voice settings are offered to every user; the other four entries appear
                        // only when isOwner is true.
                        if (uiState.isOwner) {
                            SettingsEntryRow(R.drawable.ic_settings_general_share_figma, localized("设备共享"), onNavigateToDeviceSharing)
                            SettingsEntryRow(R.drawable.ic_settings_general_firmware_figma, localized("固件更新"), onNavigateToFirmwareUpdate)
                            SettingsEntryRow(R.drawable.ic_settings_general_legal_figma, localized("法律信息"), onNavigateToLegalInfo)
                            SettingsEntryRow(
                                R.drawable.ic_settings_general_factory_reset_figma,
                                localized("恢复出厂设置"),
                                onNavigateToFactoryReset,
                            )
                        }
                    }

                    if (uiState.isOwner) {
                        // enabled is fixed to true and both colours are disabledButton, so the
                        // button always shows the same grey.
                        DeviceSettingsBottomButton(
                            text = localized("解绑牙刷"),
                            enabled = true,
                            onClick = viewModel::showUnbindDialog,
                            enabledColor = disabledButton,
                            disabledColor = disabledButton,
                            textColor = textPrimary,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            }

            when {
                // when takes the first true branch, so at most one sheet shows at a time. If
                // several are set, rename wins, then brush-head reset, unbind, time slots and
                // info, in that order.
                uiState.showRenameDialog -> SettingsConfirmSheet(
                    title = localized("编辑设备名称"),
                    onCancel = viewModel::dismissRenameDialog,
                    onConfirm = { viewModel.confirmRename(onRenamed) },
                ) {
                    SettingsRenameField(value = uiState.renameText, onValueChange = viewModel::updateRenameText)
                }
                uiState.showBrushHeadResetDialog -> SettingsConfirmSheet(
                    title = localized("重置刷头使用天数"),
                    onCancel = viewModel::dismissBrushHeadResetDialog,
                    onConfirm = viewModel::confirmBrushHeadReset,
                ) {
                    // Confirming calls confirmBrushHeadReset; the sheet's text tells the user the
                    // head's life returns to 90 days.
                    SettingsSheetText(localized("确认已更换新刷头吗？\n重置后寿命将恢复为90天。"))
                }
                uiState.showUnbindDialog -> SettingsConfirmSheet(
                    title = localized("解绑牙刷"),
                    onCancel = viewModel::dismissUnbindDialog,
                    onConfirm = {
                        viewModel.dismissUnbindDialog()
                        onUnbindConfirm()
                    },
                ) {
                    SettingsSheetText(localized("解绑设备后，会清空已同步到APP中的历史刷牙数据，请确认是否删除?"))
                }
                showTimeSlotSheet -> SettingsTimeSlotSheet(
                    uiState = uiState,
                    onCancel = { showTimeSlotSheet = false },
                    onSave = { period, day, midday, night ->
                        viewModel.saveBrushingTimeSlots(period, day, midday, night)
                        showTimeSlotSheet = false
                    },
                )
                // This branch runs only when infoSheet is non-null, but a delegated local var
                // can't be smart-cast, hence the !!.
                infoSheet != null -> SettingsInfoSheet(type = infoSheet!!, onDismiss = { infoSheet = null })
            }
        }
    }
}

/**
 * These label mappers use exhaustive when over enums, so a new enum entry fails to compile until
 * it gets a label.
 */
private fun PasteAmountAgeGroup.settingsLabel(): String = when (this) {
    PasteAmountAgeGroup.AGE_3_6 -> localized("3-6岁")
    PasteAmountAgeGroup.AGE_6_9 -> localized("6-9岁")
    PasteAmountAgeGroup.AGE_9_PLUS -> localized("9岁+")
}

private fun CleanMode.settingsLabel(): String = when (this) {
    CleanMode.BABY_TEETH -> localized("乳牙模式")
    CleanMode.MIXED_TEETH -> localized("换牙模式")
    CleanMode.PERMANENT_TEETH -> localized("恒牙模式")
}

private fun VolumeLevel.settingsLabel(): String = when (this) {
    VolumeLevel.MUTE -> localized("静音")
    VolumeLevel.STANDARD -> localized("标准")
    VolumeLevel.HIGH -> localized("高音量")
}

private fun BrushingTimePeriod.settingsLabel(): String = when (this) {
    BrushingTimePeriod.DAY -> localized("早间刷牙")
    BrushingTimePeriod.MIDDAY -> localized("午间刷牙")
    BrushingTimePeriod.NIGHT -> localized("晚间刷牙")
}

/** The slot of the selected period, e.g. "晚间刷牙 18:00-20:00". */
private fun DeviceSettingsUiState.selectedTimeSlotLabel(): String = "${brushingTimePeriod.settingsLabel()} " +
    when (brushingTimePeriod) {
        BrushingTimePeriod.DAY -> dayBrushingTimeSlot.label
        BrushingTimePeriod.MIDDAY -> middayBrushingTimeSlot.label
        BrushingTimePeriod.NIGHT -> nightBrushingTimeSlot.label
    }

@Composable
private fun SettingsSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 9.dp, top = 4.dp),
        color = SettingsTitleText,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    )
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // clip before background gives the white fill rounded corners; spacedBy puts 20dp between
    // every row the content emits.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(SettingsCardShape)
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        content = content,
    )
}

@Composable
private fun SettingsRowArrow() {
    // The same arrow drawable is turned by -90 degrees for the row arrow.
    Image(
        painter = painterResource(R.drawable.ic_settings_row_arrow_figma),
        contentDescription = null,
        modifier = Modifier
            .size(14.dp)
            .rotate(-90f),
    )
}

@Composable
private fun SettingsNavigationRow(title: String, value: String, onClick: () -> Unit) {
    // The whole 40dp row is the tap target, not just the arrow, and the value sits right-aligned
    // before the arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, modifier = Modifier.weight(1f), color = SettingsTitleText, fontSize = 16.sp, lineHeight = 24.sp)
        Text(text = value, color = SettingsSecondaryText, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(modifier = Modifier.width(8.dp))
        SettingsRowArrow()
    }
}

@Composable
private fun SettingsEntryRow(iconRes: Int, title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = title, modifier = Modifier.weight(1f), color = SettingsTitleText, fontSize = 16.sp, lineHeight = 24.sp)
        SettingsRowArrow()
    }
}

@Composable
private fun SettingsGroupHeader(iconRes: Int, title: String, onInfoClick: (() -> Unit)?, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = title, color = SettingsTitleText, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
        // The info icon appears only when a callback is given. Its spoken label is built from the
        // title, in a Chinese and an English form.
        if (onInfoClick != null) {
            Image(
                painter = painterResource(R.drawable.ic_settings_info_figma),
                contentDescription = AppLocalizer.localize("${title}说明", "$title info"),
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(16.dp)
                    .clickable(onClick = onInfoClick),
            )
        }
        // The weighted spacer pushes trailing content, such as a switch, to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        trailing()
    }
}

/** A titled row of chips, one per option; the selected chip is lime. */
@Composable
private fun <T> SettingsOptionGroup(
    iconRes: Int,
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    onInfoClick: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsGroupHeader(iconRes = iconRes, title = title, onInfoClick = onInfoClick)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A tap on the chip already selected is ignored, so onSelect never receives the
            // current value.
            options.forEach { option ->
                SettingsChip(
                    text = label(option),
                    selected = option == selected,
                    onClick = { if (option != selected) onSelect(option) },
                )
            }
        }
    }
}

@Composable
private fun RowScope.SettingsChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Every chip takes weight(1f), so three options split the row into equal thirds after the 10dp
    // gaps.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(40.dp)
            .clip(SettingsChipShape)
            .background(if (selected) primaryAccent else disabledButton)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) textPrimary else textHint,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun SettingsRadioRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, and the radio image only reflects selected.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, modifier = Modifier.weight(1f), color = SettingsTitleText, fontSize = 15.sp, lineHeight = 20.sp)
        Image(
            painter = painterResource(
                if (selected) R.drawable.ic_settings_radio_selected_figma else R.drawable.ic_settings_radio_unchecked_figma
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}

@Composable
private fun SettingsTimerReminder(
    enabled: Boolean,
    selected: TimerReminderOption,
    onEnabledChange: (Boolean) -> Unit,
    onSelect: (TimerReminderOption) -> Unit,
) {
    Column {
        SettingsGroupHeader(iconRes = R.drawable.ic_settings_timer_figma, title = localized("定时提醒"), onInfoClick = null) {
            SettingsSwitch(checked = enabled, onCheckedChange = onEnabledChange, tag = "deviceSettingsTimerSwitch")
        }
        // The lead times are offered only while the reminder is on.
        if (enabled) {
            // Each tap calls onSelect, even for the option already selected, unlike the chip
            // groups.
            TimerReminderOption.entries.forEach { option ->
                SettingsRadioRow(text = localized(option.label), selected = option == selected, onClick = { onSelect(option) })
            }
        }
    }
}

@Composable
private fun SettingsSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    // The tag passed in tells tests which switch this is, since the paste-mode and timer switches
    // look the same.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.testTag(tag),
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = linkAccent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = textPlaceholder,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** Held down it reads "正在出膏"; released it goes back. */
@Composable
private fun ContinuousPasteButton() {
    // The state is remembered but not saved, so it resets if the button leaves composition.
    val isPressing = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(SettingsChipShape)
            .background(if (isPressing.value) primaryAccent else disabledButton)
            .pointerInput(Unit) {
                // pointerInput keyed on Unit keeps a single gesture loop for the button's whole
                // life. Each press hands isPressing to trackContinuousPaste with an empty
                // onPressChange, and the colour and text below follow isPressing.
                detectTapGestures(onPress = { trackContinuousPaste(isPressing, onPressChange = {}) })
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_settings_continuous_paste_figma),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = localized(if (isPressing.value) "正在出膏" else "长按出膏"),
            color = textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun SettingsRenameField(value: String, onValueChange: (String) -> Unit) {
    Column(horizontalAlignment = Alignment.End) {
        // The field shows only the value the caller holds, so typed text appears once the view
        // model stores it through onValueChange.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(40.dp))
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 18.dp)
                .testTag("deviceSettingsRenameInput"),
            textStyle = TextStyle(color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium),
            singleLine = true,
        )
        Text(
            text = localized("支持20个字符"),
            modifier = Modifier.padding(top = 8.dp, end = 12.dp),
            color = SettingsSecondaryText,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun SettingsSheetText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 25.sp,
    )
}

/** The bottom sheet used by every dialog of this screen: a dim backdrop, a title, content, buttons. */
@Composable
private fun SettingsSheet(
    title: String,
    onDismiss: () -> Unit,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A tap on the dim backdrop calls onDismiss; taps on the sheet itself are absorbed by its own
    // empty clickable.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SettingsOverlayColor)
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // navigationBarsPadding comes after background, so the grey fill runs under the navigation
        // bar while the content stays above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(SettingsSheetShape)
                .background(SettingsSheetBackground)
                // Taps on the sheet stay on the sheet.
                .clickable(onClick = {})
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 36.dp, end = 24.dp, bottom = 34.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(title, color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
            content()
            // The buttons share one row 14dp apart, and SettingsSheetButton's weight splits the
            // row evenly between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = buttons,
            )
        }
    }
}

@Composable
private fun SettingsConfirmSheet(
    title: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A tap on the backdrop and a tap on 取消 both call onCancel.
    SettingsSheet(
        title = title,
        onDismiss = onCancel,
        buttons = {
            SettingsSheetButton(localized("取消"), disabledButton, onCancel)
            SettingsSheetButton(localized("确定"), primaryAccent, onConfirm)
        },
        content = content,
    )
}

@Composable
private fun RowScope.SettingsSheetButton(text: String, background: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(60.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    }
}

@Composable
private fun SettingsInfoSheet(type: SettingsInfoSheetType, onDismiss: () -> Unit) {
    // Titles are raw Chinese keys that are localized once at the SettingsSheet call. Bodies are
    // localized here, piece by piece wherever newlines are joined in.
    val (title, body) = when (type) {
        SettingsInfoSheetType.PASTE_AMOUNT -> "出膏量说明" to
            localized("美国牙科协会(ADA)建议：") + "\n" + localized("3-6岁儿童牙膏用量为豌豆大小，约0.3g；\n6-8岁儿童牙膏用量为豆大小，约0.45g；\n9岁以上儿童牙膏用量接近成人，约0.6g。")
        SettingsInfoSheetType.CLEAN_MODE -> "清洁模式说明" to localized(
            "乳牙模式: 采用低频轻柔震动,在清洁的同时温柔按摩\n娇嫩牙龈，缓解宝宝出牙期不适。\n\n换牙模式: 提供中频动力。独特的舒缓振幅能温柔按\n摩松动中的乳牙和萌出期的牙龈,减轻肿痛。\n\n恒牙模式: 提供高频强震,产生强大的流动洁力,彻底扫\n除牙菌斑和早期牙结石，对抗青少年复杂饮食带来的\n色素沉积。"
        )
        SettingsInfoSheetType.BRUSHING_DURATION -> "刷牙时长说明" to localized(
            "快速模式(90s): 能迅速扫除食物残渣，唤醒清新口气，\n确保孩子即使时间紧迫，也能完成护牙任务。\n\n标准模式(120s):采用牙医普遍推荐的2分钟科学洁齿\n时长，将口腔均衡分为四个象限，确保每一颗牙齿、\n每一个表面都得到30秒的细致清洁。\n\n深度清洁(180s):提供加倍的清洁与呵护时长。特别适\n用于佩戴牙箍、餐后食用甜腻食物，或感需要一次彻\n底清洁的时候。"
        )
        SettingsInfoSheetType.BRUSHING_FREQUENCY -> "刷牙次数说明" to
            localized("每天2次：") + "\n" +
            localized("这是维护者的通用标准。适用于绝大多数健康牙齿的儿童。清过早晚两次彻底的清洁，有效清除积累的牙菌斑，维持口腔环境健康，预防大多数口腔问题。") +
            "\n\n" + localized("每天3次：") + "\n" +
            localized("适用于高龋牙风险儿童、正在佩戴牙齿矫治器日常饮食含糖量，特殊需求下的短期加强护理，通过增加一次日间清洁，主动切断细菌的食物来源,中和口腔酸性环境，为牙齿提供更频繁的保护，显著降低龋齿风险。")
    }
    // The single 知道了 button and a tap on the backdrop both dismiss the sheet.
    SettingsSheet(
        title = localized(title),
        onDismiss = onDismiss,
        buttons = { SettingsSheetButton(localized("知道了"), primaryAccent, onDismiss) },
    ) {
        SettingsSheetText(body)
    }
}

/**
 * Picks the period and its slot. Twice a day offers the morning and evening periods, three times
 * adds midday; the choice is kept only on 保存.
 */
@Composable
private fun SettingsTimeSlotSheet(
    uiState: DeviceSettingsUiState,
    onCancel: () -> Unit,
    onSave: (BrushingTimePeriod, DayBrushingTimeSlot, MiddayBrushingTimeSlot, NightBrushingTimeSlot) -> Unit,
) {
    // remember has no key, so these drafts are read from uiState once when the sheet opens, and
    // later changes to uiState don't overwrite the user's choice.
    var period by remember { mutableStateOf(uiState.brushingTimePeriod) }
    var daySlot by remember { mutableStateOf(uiState.dayBrushingTimeSlot) }
    var middaySlot by remember { mutableStateOf(uiState.middayBrushingTimeSlot) }
    var nightSlot by remember { mutableStateOf(uiState.nightBrushingTimeSlot) }
    // TWICE offers DAY and NIGHT; any other frequency offers every period in enum order.
    val periods = if (uiState.brushingFrequency == BrushingFrequencyOption.TWICE) {
        listOf(BrushingTimePeriod.DAY, BrushingTimePeriod.NIGHT)
    } else {
        BrushingTimePeriod.entries
    }
    SettingsSheet(
        title = localized("设置刷牙时间段"),
        onDismiss = onCancel,
        buttons = {
            SettingsSheetButton(localized("取消"), disabledButton, onCancel)
            SettingsSheetButton(localized("保存"), primaryAccent) { onSave(period, daySlot, middaySlot, nightSlot) }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            periods.forEach { option ->
                SettingsChip(text = option.settingsLabel(), selected = option == period, onClick = { period = option })
            }
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            // Only the chosen period's slots are listed, and switching chips keeps the drafts of
            // the other periods.
            when (period) {
                BrushingTimePeriod.DAY -> DayBrushingTimeSlot.entries.forEach { slot ->
                    SettingsRadioRow(slot.label, slot == daySlot) { daySlot = slot }
                }
                BrushingTimePeriod.MIDDAY -> MiddayBrushingTimeSlot.entries.forEach { slot ->
                    SettingsRadioRow(slot.label, slot == middaySlot) { middaySlot = slot }
                }
                BrushingTimePeriod.NIGHT -> NightBrushingTimeSlot.entries.forEach { slot ->
                    SettingsRadioRow(slot.label, slot == nightSlot) { nightSlot = slot }
                }
            }
        }
        // The note appears only for twice a day, matching the two-period list above.
        if (uiState.brushingFrequency == BrushingFrequencyOption.TWICE) {
            Text(
                text = localized("设置为每天两次时，仅统计日间和夜间两个时间段的刷牙数据。"),
                color = SettingsSecondaryText,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
