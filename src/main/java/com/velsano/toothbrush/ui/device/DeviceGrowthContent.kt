/*
 * Supplies ready-made composable lambdas for a device growth screen: calendar slots, a sheet
 * explaining brushing statuses, and goal and reward pieces. Each value is a slot handed to another
 * composable, and its receiver type (ColumnScope, BoxScope or none) decides where it may be
 * placed. None of them keep state, and all user-facing text except the weekday labels goes through
 * localized().
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary

import io.github.taltevio.composecalendar.header.MonthState

import java.time.DayOfWeek

object DeviceGrowthContent {
    internal val calendarMonth: @Composable ColumnScope.(MonthState) -> Unit = { _ ->
    }

    internal val weekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit = { week ->
        Row(modifier = Modifier
            .fillMaxWidth()
            .height(CalendarMonthPopupHeaderHeight), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The divisor assumes a seven-day week. Worked example: cell 0 takes 1/7 of the full
            // row. Cell 1 takes 1/6 of the remaining 6/7, which is again 1/7. The last cell takes
            // 1/1 of the final 1/7, so all seven columns come out equal.
            for (ordinal in week.indices) {
                val dayOfWeek = week.get(ordinal)
                // Each cell takes its share of the width still left in the row.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth(1f / (7 - ordinal))) {
                    Text(text = dayOfWeek.toChineseWeekLabel(), color = CalendarMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 20.sp)
                }
            }
        }
    }

    /**
     * Needs a Column as caller. The sheet shows a title, then three rows tying each CalendarResult
     * to a brushing duration: SUCCESS reaches the set duration, WARNING runs from 30s up to the
     * set duration, and FAILURE means no brushing or under 30s. A notes block with the counting
     * time windows comes last, and the spacers between these parts set the gaps.
     */
    internal val statusInfoSheet: @Composable ColumnScope.() -> Unit = {
        Text(text = localized("刷牙状态说明"), color = CalendarOnSurface, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        Spacer(modifier = Modifier.height(28.dp))
        CalendarStatusInfoRow(label = localized("已刷完(达到设定时长)"), result = CalendarResult.SUCCESS)
        Spacer(modifier = Modifier.height(9.dp))
        CalendarStatusInfoRow(label = localized("没刷好(30s≤本次刷牙时长<设定时长)"), result = CalendarResult.WARNING)
        Spacer(modifier = Modifier.height(12.dp))
        CalendarStatusInfoRow(label = localized("未刷牙(牙刷没有工作)/无效(本次刷牙时长<30s)"), result = CalendarResult.FAILURE)
        Spacer(modifier = Modifier.height(37.dp))
        Text(text = localized("其他说明：\n1.日间/夜间刷牙统计时段：\n早间:00:00–13:00; 晚间:17:00–23:59;\n2.仅展示一天中在两个时间段内最好的一次刷牙状态。"), color = CalendarOnSurface, fontSize = 14.sp, lineHeight = 20.sp)
    }

    /**
     * Color.Unspecified keeps the drawable's own colors. The null description marks this copy as
     * decorative, unlike statusInfoIcon, which draws the same drawable with a spoken label.
     */
    internal val goalInfoIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_goal_info_figma), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
    }

    /**
     * The leading spacer separates the tip from whatever the caller's column placed above it.
     */
    internal val goalTip: @Composable ColumnScope.() -> Unit = {
        Spacer(modifier = Modifier.height(13.dp))
        Text(text = localized("目标次日 0 点生效，同时间段仅可进行 1 个进行中任务。每天24：00结算当日目标结果。"), color = textPrimary, fontSize = 14.sp, lineHeight = 25.sp)
    }

    /**
     * This is a stacked header for the reward area: a 115dp gift image above a one-line caption.
     */
    internal val goalRewardHeader: @Composable ColumnScope.() -> Unit = {
        Spacer(modifier = Modifier.height(15.dp))
        Image(painter = painterResource(id = R.drawable.ic_gift), contentDescription = null, modifier = Modifier.size(115.dp))
        Spacer(modifier = Modifier.height(11.dp))
        Text(text = localized("完成目标即可获得奖励"), color = textPrimary, fontSize = 16.sp)
    }

    /**
     * This is the only icon here tinted with a theme color (textHint), so the drawable takes the
     * hint color instead of its own.
     */
    internal val infoIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_info), contentDescription = localized("信息"), modifier = Modifier.size(18.dp), tint = textHint)
    }

    internal val statusInfoIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_goal_info_figma), contentDescription = localized("状态说明"), modifier = Modifier.size(20.dp), tint = Color.Unspecified)
    }
}
