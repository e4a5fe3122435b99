/*
 * Draws the account-settings overlays: a bottom sheet for choosing the avatar source, a nickname
 * editor, a year/month/day birthday picker and a two-option gender picker. Each overlay is a
 * full-screen dimmed Box whose click calls onDismiss. Inside it sits a panel with an empty tap
 * detector, so taps on the panel do not reach the backdrop. The dialogs keep only their own
 * pending selection and return results through callbacks, so the caller decides when an overlay
 * appears or goes away. The birthday picker stacks three ScrollWheelColumn wheels that report the
 * centred value back, and the edit dialogs share DialogButtonRow for cancel and confirm.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.*
import java.util.Calendar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * onCamera and onGallery only invoke their callbacks; the sheet does not dismiss itself, so the
 * caller must hide it after handling either choice.
 */
@Composable
internal fun AvatarPickerBottomSheet(
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping the dim area and tapping the Cancel row both end in onDismiss, so the two ways out
    // behave the same.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty detectTapGestures consumes taps that land on the sheet so they never reach the
        // backdrop's clickable. navigationBarsPadding keeps the Cancel row above the system
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(surfaceWhite)
                .pointerInput(Unit) { detectTapGestures { } }
                .navigationBarsPadding()
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // 相机
            Box(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onCamera)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(localized("相机"), fontSize = 16.sp, color = textPrimary)
            }
            
            // 分隔线
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(dividerColor)
            )
            
            // 相册
            Box(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onGallery)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(localized("相册"), fontSize = 16.sp, color = textPrimary)
            }
            
            // 分隔条
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .background(backgroundGray)
            )
            
            // 取消（无灰色背景）
            Box(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(localized("取消"), fontSize = 16.sp, color = textPrimary)
            }
        }
    }
}



/**
 * Controlled field: the text lives in the caller's state and is only shown here. Each edit goes
 * back through onValueChange, and the field updates only when the caller passes the new value in.
 */
@Composable
internal fun NicknameEditDialog(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceWhite)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(localized("昵称"), fontSize = 18.sp, fontWeight = FontWeight.Medium, color = textPrimary)
            Spacer(Modifier.height(20.dp))
            // Edits are cut to MAX_NICKNAME_LENGTH characters before they reach the caller, so a
            // longer paste keeps only its leading part. singleLine keeps newlines out.
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it.take(MAX_NICKNAME_LENGTH)) },
                textStyle = TextStyle(fontSize = 16.sp, color = textPrimary, textAlign = TextAlign.Center),
                cursorBrush = SolidColor(textPrimary),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    Column {
                        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                            // The placeholder is drawn under inner() in the same centred Box and
                            // only while value is empty; a value of spaces hides it even though
                            // confirm stays disabled.
                            if (value.isEmpty()) {
                                Text(localized("请输入昵称"), fontSize = 16.sp, color = textPlaceholder, textAlign = TextAlign.Center)
                            }
                            inner()
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(dividerColor))
                    }
                }
            )
            Spacer(Modifier.height(24.dp))
            // Confirm is enabled only for non-blank text, so an empty value or one made only of
            // spaces cannot be confirmed.
            DialogButtonRow(onDismiss, onConfirm, confirmEnabled = value.isNotBlank())
        }
    }
}

/**
 * Months are 1-based in both the initial values and the onConfirm result. Any initial value that
 * is null falls back to today's date from Calendar.
 */
@Composable
internal fun BirthdayPickerDialog(
    onConfirm: (Int, Int, Int) -> Unit,
    onDismiss: () -> Unit,
    initialYear: Int? = null,
    initialMonth: Int? = null,
    initialDay: Int? = null
) {
    val currentCalendar = Calendar.getInstance()
    val currentYear = currentCalendar.get(Calendar.YEAR)
    // Years run from 1920 to the current year inclusive. The year wheel shows them oldest first.
    val years = (1920..currentYear).toList()
    val months = (1..12).toList()

    // These remember calls have no keys, so the initial values are read only on first composition;
    // later changes to initialYear and the others do not reset the selection.
    var selectedYear by remember { mutableIntStateOf(initialYear ?: currentYear) }
    // Calendar.MONTH is 0-based, hence the +1. A given month is clamped into 1..12.
    var selectedMonth by remember { mutableIntStateOf(initialMonth?.coerceIn(1, 12) ?: (currentCalendar.get(Calendar.MONTH) + 1)) }
    // The day is only raised to at least 1 here; its upper bound depends on the month and is
    // applied through daysInMonth.
    var selectedDay by remember { mutableIntStateOf(initialDay?.coerceAtLeast(1) ?: currentCalendar.get(Calendar.DAY_OF_MONTH)) }

    // Recomputed only when year or month changes. Setting the day to 1 before asking for the
    // actual maximum keeps Calendar from rolling into the next month. For example, 2024/2 gives 29
    // and 2023/2 gives 28.
    val daysInMonth = remember(selectedYear, selectedMonth) {
        val cal = Calendar.getInstance()
        cal.set(selectedYear, selectedMonth - 1, 1)
        cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }
    val days = (1..daysInMonth).toList()

    // indication = null removes the ripple from the backdrop tap. The other overlays in this file
    // keep it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(
            indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onDismiss
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceWhite)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(localized("生日"), fontSize = 18.sp, fontWeight = FontWeight.Medium, color = textPrimary)
            Spacer(Modifier.height(16.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                ScrollWheelColumn(
                    items = years,
                    selectedItem = selectedYear,
                    onItemSelected = { selectedYear = it },
                    modifier = Modifier.weight(1f).testTag("birthdayYearWheel")
                )
                ScrollWheelColumn(
                    items = months,
                    selectedItem = selectedMonth,
                    onItemSelected = { selectedMonth = it },
                    modifier = Modifier.weight(1f).testTag("birthdayMonthWheel")
                )
                // selectedDay itself is never cut down. Pick 31 in January, switch to February
                // 2023, and the wheel shows 28 while selectedDay stays 31. Switching on to March
                // brings 31 back.
                ScrollWheelColumn(
                    items = days,
                    selectedItem = selectedDay.coerceAtMost(daysInMonth),
                    onItemSelected = { selectedDay = it },
                    modifier = Modifier.weight(1f).testTag("birthdayDayWheel")
                )
            }
            Spacer(Modifier.height(16.dp))
            // The day is clamped again at confirm, so the 31-in-February case above returns 28.
            DialogButtonRow(
                onCancel = onDismiss,
                onConfirm = { onConfirm(selectedYear, selectedMonth, selectedDay.coerceAtMost(daysInMonth)) }
            )
        }
    }
}

/**
 * The wheel is five rows tall, with two spacer rows above and two below the items. Because of the
 * two leading spacers, firstVisibleItemIndex k puts items[k] in the middle row, and that index is
 * used directly as the item index.
 */
@Composable
private fun ScrollWheelColumn(
    items: List<Int>,
    selectedItem: Int,
    onItemSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // A selectedItem that is not in items maps to index 0 instead of -1.
    val selectedIndex = items.indexOf(selectedItem).coerceAtLeast(0)
    val itemHeight = 36.dp
    val visibleCount = 5
    val sidePadding = visibleCount / 2
    val density = LocalDensity.current
    // Pixel height, so it can be compared with firstVisibleItemScrollOffset, which is in pixels.
    val itemHeightPx = with(density) { itemHeight.toPx() }

    // Starting with the selected index as the first visible row places the selected item in the
    // middle row.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)

    // Keyed only on items. A new list, such as a different day count, re-centres the wheel, but a
    // selection change caused by scrolling does not make it jump.
    LaunchedEffect(items) {
        listState.scrollToItem(selectedIndex)
    }

    // 滚动时将居中的项回传为选中项
    LaunchedEffect(listState, items, itemHeightPx, selectedItem) {
        // The centred index rounds by half a row. With firstVisibleItemIndex 3 and an offset of at
        // least 18dp in pixels, index 4 is reported. The effect restarts when selectedItem changes
        // so the comparison below uses the current value. It reports during the scroll itself, and
        // no snapping is set on the list.
        snapshotFlow {
            listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset >= itemHeightPx / 2) 1 else 0
        }.collect { index ->
            if (index in items.indices && items[index] != selectedItem) {
                // Only in-range indices that differ from the current selection are sent, so a
                // scroll that stays on the same row makes no repeated callbacks.
                onItemSelected(items[index])
            }
        }
    }

    // 36dp × 5 rows = 180dp of visible height.
    LazyColumn(
        state = listState,
        modifier = modifier.height(itemHeight * visibleCount),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        items(sidePadding) { Spacer(Modifier.height(itemHeight)) }
        items(items.size) { index ->
            val item = items[index]
            // The highlight follows selectedItem, not the scroll position, so it moves only after
            // onItemSelected has updated the caller.
            val isSelected = item == selectedItem
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight)
                    .then(if (isSelected) Modifier.clip(RoundedCornerShape(8.dp)).background(highlightYellow) else Modifier)
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "$item",
                    fontSize = if (isSelected) 18.sp else 14.sp,
                    color = if (isSelected) textPrimary else textHint,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
        }
        items(sidePadding) { Spacer(Modifier.height(itemHeight)) }
    }
}

/**
 * The selection is kept as a localized label, and onConfirm receives that label, either
 * localized("男") or localized("女").
 */
@Composable
internal fun GenderPickerDialog(
    currentGender: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val male = localized("男")
    val female = localized("女")
    val options = listOf(male, female)
    // Keyed on currentGender and both labels, so a new gender or a language change resets the
    // choice. If toLocalizedGenderLabel returns an empty string, the male label is selected.
    var selected by remember(currentGender, male, female) {
        mutableStateOf(currentGender.toLocalizedGenderLabel().ifEmpty { male })
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceWhite)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(localized("性别"), fontSize = 18.sp, fontWeight = FontWeight.Medium, color = textPrimary)
            Spacer(Modifier.height(20.dp))
            // Tapping an option only changes the local selection; nothing reaches the caller until
            // confirm.
            options.forEach { option ->
                val isSelected = option == selected
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .then(
                        if (isSelected) {
                            Modifier.background(highlightYellow)
                        } else {
                            Modifier
                        }
                    )
                        .clickable { selected = option }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        option,
                        fontSize = 16.sp,
                        color = if (isSelected) textPrimary else textHint,
                        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Confirm is always enabled here because a label is always selected.
            DialogButtonRow(onDismiss, { onConfirm(selected) })
        }
    }
}

/**
 * Two equal-width buttons. Cancel is always clickable. When confirmEnabled is false, the confirm
 * button turns gray and its clickable is disabled, so onConfirm cannot fire.
 */
@Composable
private fun DialogButtonRow(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.weight(1f).clip(RoundedCornerShape(24.dp)).background(backgroundGray)
                .clickable(onClick = onCancel).padding(vertical = 12.dp), contentAlignment = Alignment.Center
        ) {
            Text(localized("取消"), fontSize = 14.sp, color = textPrimary)
        }
        Box(
            Modifier.weight(1f).clip(RoundedCornerShape(24.dp))
                .background(if (confirmEnabled) primaryAccent else backgroundGray)
                .clickable(enabled = confirmEnabled, onClick = onConfirm).padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(localized("确定"), fontSize = 14.sp, fontWeight = FontWeight.Medium, color = textPrimary)
        }
    }
}
