/*
 * Draws the firmware update screen from a DeviceSettingsUiState. A fixed base page (top bar, icon,
 * version lines) sits at the bottom of a Box, and a layer chosen by firmwareState is drawn over
 * it: an update button, a full-screen failure panel, a download sheet with a progress bar, or a
 * reconnect sheet. FirmwareUpdateScreen collects the view model's state and routes the start and
 * retry clicks to the view model. The confirm click goes to onDone. Every position comes from
 * fixed dp top paddings and heights in the constants at the end, not from relative arrangement, so
 * moving one element means checking the others that share its offsets.
 */
package com.velsano.toothbrush.ui.device

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen

/**
 * 固件升级页。
 * 按 Figma 导出的固件命名稿渲染：最新/已更新状态、失败重试、下载底部弹层和弹窗确认全部放在同一页。
 */
@Composable
fun FirmwareUpdateScreen(
    viewModel: DeviceSettingsViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    onDone: () -> Unit = onBack,
) {
    // collectAsState recomposes this screen on each new uiState value, so a state change in the
    // view model swaps the overlay with no extra wiring.
    val uiState by viewModel.uiState.collectAsState()

    // The method references mean taps call startFirmwareUpdate and retryFirmwareUpdate on this
    // same view model instance. Confirm goes to onDone, which falls back to onBack when the caller
    // does not supply it.
    FirmwareUpdateContent(
        uiState = uiState,
        onBack = onBack,
        onStartFirmwareUpdate = viewModel::startFirmwareUpdate,
        onRetryFirmwareUpdate = viewModel::retryFirmwareUpdate,
        onReconnectConfirm = onDone,
        modifier = modifier,
    )
}

@Composable
fun FirmwareUpdateContent(
    uiState: DeviceSettingsUiState,
    onBack: () -> Unit,
    onStartFirmwareUpdate: () -> Unit,
    onRetryFirmwareUpdate: () -> Unit,
    onReconnectConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppScreen(modifier = modifier, backgroundColor = FirmwarePageBackground) {
        // Children of this Box are drawn in order, so whatever the when block adds below is drawn
        // on top of the base page.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            FirmwareBasePage(
                firmwareState = uiState.firmwareState,
                currentFirmware = uiState.currentFirmware,
                latestFirmware = uiState.latestFirmware,
                onBack = onBack,
            )

            // UP_TO_DATE adds no layer, so in that state only the base page is visible.
            when (uiState.firmwareState) {
                FirmwareState.NEW_VERSION -> {
                    FirmwarePrimaryButton(
                        text = localized("立即更新"),
                        onClick = onStartFirmwareUpdate,
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
                // The failure panel fills the screen over the base page. The base page hides its
                // icon and titles for FAILED, so only the top bar remains beneath this panel.
                FirmwareState.FAILED -> {
                    FirmwareFailureContent(
                        onRetry = onRetryFirmwareUpdate,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                FirmwareState.DOWNLOADING,
                FirmwareState.DOWNLOAD_COMPLETE,
                -> {
                    // DOWNLOAD_COMPLETE forces the bar to full (1f) whatever downloadProgress last
                    // held. During DOWNLOADING the raw value is passed on and clamped inside the
                    // overlay.
                    FirmwareDownloadOverlay(
                        progress = if (uiState.firmwareState == FirmwareState.DOWNLOAD_COMPLETE) {
                            1f
                        } else {
                            uiState.downloadProgress
                        },
                    )
                }
                FirmwareState.SUCCESS_RECONNECT -> {
                    FirmwareReconnectOverlay(onConfirm = onReconnectConfirm)
                }
                FirmwareState.UP_TO_DATE -> Unit
            }
        }
    }
}

@Composable
private fun FirmwareBasePage(
    firmwareState: FirmwareState,
    currentFirmware: String,
    latestFirmware: String,
    onBack: () -> Unit,
) {
    // This is true for every state except UP_TO_DATE and FAILED. The two version lines therefore
    // stay visible under the download and reconnect overlays.
    val showFullVersionInfo = firmwareState != FirmwareState.UP_TO_DATE && firmwareState != FirmwareState.FAILED
    // The upload icon goes with the new-version layout and the check icon with the up-to-date
    // layout. In FAILED no icon is drawn at all, because of the check below.
    val iconRes = when {
        showFullVersionInfo -> R.raw.ic_firmware_cloud_upload_figma
        else -> R.raw.ic_firmware_cloud_check_figma
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        DeviceSettingsTopBar(
            localized("固件更新"),
            onBack,
            0.dp,
        )
        if (firmwareState != FirmwareState.FAILED) {
            FirmwareFigmaAsset(
                assetRes = iconRes,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = FirmwareIconTop)
                    .size(120.dp),
            )
        }

        // With full info, the lines are stacked at 363dp and 396dp with the title at 429dp. For
        // UP_TO_DATE only the current line is shown at 363dp, and the title moves up to 396dp,
        // taking the second line's place.
        if (showFullVersionInfo) {
            // localized receives the string after the version has already been substituted in, so
            // the version text is part of the string being looked up.
            Text(
                text = localized("当前版本号：$currentFirmware"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = FirmwareVersionFirstLineTop),
                color = FirmwareSecondaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            Text(
                text = localized("最新版本号：$latestFirmware"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = FirmwareVersionSecondLineTop),
                color = FirmwareSecondaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        } else if (firmwareState == FirmwareState.UP_TO_DATE) {
            Text(
                text = localized("当前版本号：$currentFirmware"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = FirmwareVersionFirstLineTop),
                color = FirmwareSecondaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }

        // The title text and its top padding are chosen by the same flag as the version lines,
        // keeping the title just below whichever lines are shown.
        if (firmwareState != FirmwareState.FAILED) {
            Text(
                text = localized(if (showFullVersionInfo) "检测到新固件版本" else "当前已是最新版本"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = if (showFullVersionInfo) FirmwareVersionTitleTop else FirmwareCurrentTitleTop),
                color = FirmwarePrimaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
private fun FirmwareFailureContent(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        FirmwareFigmaAsset(
            assetRes = R.raw.ic_firmware_cloud_failure_figma,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = FirmwareIconTop)
                .size(120.dp),
        )
        Text(
            text = localized("升级失败"),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = FirmwareFailureTitleTop),
            color = FirmwarePrimaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        // The reason label goes through AppLocalizer.localize with an explicit English form, while
        // the body goes through localized. The two are joined with a newline. It is aligned to the
        // start with a 34dp inset, the same horizontal inset the download sheet uses.
        Text(
            text = "${AppLocalizer.localize("失败原因：", "Reason:")}\n${localized("固件更新异常中断。请保持手机和设备连接，不要关闭APP，不要退出此页面。")}",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 34.dp, top = FirmwareFailureReasonTop),
            color = FirmwareSecondaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 25.sp,
        )
        FirmwarePrimaryButton(
            text = localized("点击重试"),
            onClick = onRetry,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun FirmwareDownloadOverlay(progress: Float) {
    // Clamping keeps both the bar width and the percent in range. percent truncates, so 0.999
    // shows 99, 1f shows 100, and a negative input shows 0.
    val safeProgress = progress.coerceIn(0f, 1f)
    val percent = (safeProgress * 100).toInt()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FirmwareOverlayColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(FirmwareProgressSheetHeight)
                .clip(FirmwareSheetShape)
                .background(FirmwarePageBackground)
                .padding(horizontal = 34.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The fixed spacers and 20sp line heights stack as 66 + 20 + 43 + 20 + 59 + 42 (bar) +
            // 17 + 20 = 287dp. This fits inside the 335dp sheet, so changing a spacer must keep
            // the total under that height.
            Spacer(modifier = Modifier.height(66.dp))
            Text(
                text = localized("请保持设备连接"),
                color = FirmwarePrimaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            Spacer(modifier = Modifier.height(43.dp))
            Text(
                text = "1. ${localized("修复多项已知使用问题")}",
                color = FirmwareSecondaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            Spacer(modifier = Modifier.height(59.dp))
            FirmwareProgressBar(progress = safeProgress)
            Spacer(modifier = Modifier.height(17.dp))
            // Both language forms embed the same truncated percent value.
            Text(
                text = AppLocalizer.localize("升级文件下载成功$percent%", "Downloading update file $percent%"),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = FirmwareSecondaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
private fun FirmwareProgressBar(progress: Float) {
    // This places the marker's center on the end of the fill. For example, progress 0.5 gives 322
    // × 0.5 − 25 = 136dp. Progress 0 gives −25dp and progress 1 gives 297dp, so at either end half
    // of the 50dp marker hangs outside the 322dp track.
    val markerOffset = FirmwareProgressTrackWidth * progress - FirmwareProgressMarkerSize / 2
    Box(
        modifier = Modifier
            .width(FirmwareProgressTrackWidth)
            .height(FirmwareProgressTrackHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The gradient strip spans the whole track width. At 28dp tall and centered, it sits
        // inside the 42dp track box, leaving room for the taller marker.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(FirmwareProgressFillHeight)
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.horizontalGradient(listOf(FirmwareButtonColor, FirmwareSheetTrack))),
        )
        // The filled part is drawn over the gradient from the start edge. Its width is track width
        // × progress, so it is zero-width at 0 and covers the gradient fully at 1.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(FirmwareProgressTrackWidth * progress)
                .height(FirmwareProgressFillHeight)
                .clip(RoundedCornerShape(28.dp))
                .background(FirmwareAccent),
        )
        // offset moves only where the marker is drawn, not the layout size, so a marker sitting
        // past the edges does not resize the track Box.
        FirmwareFigmaAsset(
            assetRes = R.raw.ic_firmware_progress_marker_figma,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = markerOffset)
                .size(FirmwareProgressMarkerSize),
        )
    }
}

@Composable
private fun FirmwareReconnectOverlay(onConfirm: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FirmwareOverlayColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // The sheet is 195dp tall. The title is 54dp from its top, and the button uses a zero
        // bottom padding so it sits on the sheet's lower edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(FirmwareSuccessSheetHeight)
                .clip(FirmwareSheetShape)
                .background(FirmwarePageBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = localized("升级成功，等待设备重连"),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = FirmwareSuccessTitleTop),
                color = FirmwarePrimaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
            // The test tag lets UI tests find and press this confirm button. It is the only button
            // here that sets one.
            FirmwarePrimaryButton(
                text = localized("确定"),
                onClick = onConfirm,
                modifier = Modifier.align(Alignment.BottomCenter),
                bottomPadding = FirmwareSuccessButtonBottom,
                testTag = "firmwareReconnectConfirmButton",
            )
        }
    }
}

@Composable
private fun FirmwarePrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bottomPadding: Dp = FirmwareBottomButtonBottom,
    testTag: String? = null,
) {
    // The caller's modifier comes first, so an align from the parent Box applies to the whole
    // button. Because padding comes before height, the box is 60dp plus bottomPadding tall. Clip,
    // background and clickable come after the padding, so the padded strip is neither painted nor
    // tappable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 18.dp, end = 18.dp, bottom = bottomPadding)
            .height(60.dp)
            .clip(FirmwareButtonShape)
            .background(FirmwareButtonColor)
            .clickable(onClick = onClick)
            .then(if (testTag == null) Modifier else Modifier.testTag(testTag)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = FirmwarePrimaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun FirmwareFigmaAsset(
    assetRes: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(Uri.parse("android.resource://${context.packageName}/$assetRes"))
            .decoderFactory(SvgDecoder.Factory())
            .build(),
        contentDescription = contentDescription,
        modifier = modifier,
    )
}

private val FirmwarePageBackground = Color(0xFFF1F1F1)
private val FirmwarePrimaryText = Color(0xFF1F1F1F)
private val FirmwareSecondaryText = Color(0xFF787878)
private val FirmwareAccent = Color(0xFFAFE514)
private val FirmwareButtonColor = Color(0xFFE1F699)
/**
 * In ARGB form the 0x80 alpha makes this scrim about half transparent, so the base page shows
 * through behind the sheets.
 */
private val FirmwareOverlayColor = Color(0x800A0A0A)
private val FirmwareSheetTrack = Color(0xFFFBFFEB)
private val FirmwareSheetShape = RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp)
private val FirmwareButtonShape = RoundedCornerShape(40.dp)
/**
 * These top offsets are measured from the top of the full-screen Box. Several of them are shared:
 * 363/396/429 lay out the version block, and 396 is also used for the up-to-date title.
 */
private val FirmwareIconTop = 210.dp
private val FirmwareVersionFirstLineTop = 363.dp
private val FirmwareVersionSecondLineTop = 396.dp
private val FirmwareVersionTitleTop = 429.dp
private val FirmwareCurrentTitleTop = 396.dp
private val FirmwareFailureTitleTop = 339.dp
private val FirmwareFailureReasonTop = 410.dp
private val FirmwareBottomButtonBottom = 36.dp
/**
 * The sheet heights set how far the download and reconnect sheets rise from the bottom edge. The
 * progress sheet's content must fit within 335dp.
 */
private val FirmwareProgressSheetHeight = 335.dp
private val FirmwareSuccessSheetHeight = 195.dp
private val FirmwareSuccessTitleTop = 54.dp
private val FirmwareSuccessButtonBottom = 0.dp
private val FirmwareProgressTrackWidth = 322.dp
private val FirmwareProgressTrackHeight = 42.dp
private val FirmwareProgressFillHeight = 28.dp
private val FirmwareProgressMarkerSize = 50.dp
