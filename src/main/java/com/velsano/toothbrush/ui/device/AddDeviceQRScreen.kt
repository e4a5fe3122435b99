/*
 * Builds the add-device screen, which scans a QR code through an embedded ZXing BarcodeView, and a
 * plain help screen about where to find the code. The caller owns camera permission state. The
 * screen checks permission on first composition and on every resume and reports it through
 * onCameraPermissionResult, and the caller passes it back as cameraPermissionGranted, which
 * decides whether the dark panel shows the scanner or an authorize prompt. Decoded texts go from
 * the scanner callback to onScanSuccess. A true answer stops scanning for that scanner instance,
 * while false puts the text on a short cooldown. The flashlight is local state that the
 * AndroidView update pass pushes into the view.
 */
package com.velsano.toothbrush.ui.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.LinkAccent
import com.velsano.toothbrush.ui.theme.TextPrimary
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Window in milliseconds during which the same rejected text is dropped. If a code is rejected at
 * t=10000, frames with that text are ignored until t=11500, while a different text is passed on at
 * once.
 */
private const val RejectedScanCooldownMs = 1500L

/**
 * Palette shared by both screens: the page gray and the green accent come from the theme, and the
 * rest are fixed colors used only in this file.
 */
private val AddDevicePageBackground = BackgroundGray
private val AddDeviceSurfaceWhite = Color(0xFFFFFFFF)
private val AddDevicePageShadow = Color(0x4D9CA4AC)
private val AddDevicePanelColor = Color(0xFF2C2C2C)
private val AddDevicePrimaryGreen = LinkAccent
private val AddDeviceMutedText = Color(0xFF9D9D9D)
private val AddDeviceWhiteText = Color(0xFFF1F1F1)

/**
 * 添加设备二维码界面。
 *
 * @param onBack 返回事件回调，由调用方决定返回到哪个页面。
 * @param onManualAdd 手动添加入口回调，由调用方决定进入哪一页。
 * @param onQrHelpClick 二维码说明入口回调，由调用方决定进入哪一页。
 * @param onCameraPermissionResult 相机权限结果回调。
 * @param onScanSuccess 扫码结果回调，返回后可由页面决定是否继续接收下一次扫码。
 * @param modifier 页面外层修饰符。
 */
@Composable
fun AddDeviceQRScreen(
    cameraPermissionGranted: Boolean = false,
    scannedDeviceName: String? = null,
    scanErrorMessage: String? = null,
    onBack: () -> Unit = {},
    onManualAdd: () -> Unit = {},
    onQrHelpClick: () -> Unit = {},
    onCameraPermissionResult: (Boolean) -> Unit = {},
    onScanSuccess: (String) -> Boolean = { false },
    modifier: Modifier = Modifier
) {
    // Used both for the permission checks and for opening the system settings page.
    val context = LocalContext.current
    // Null when the composition's context chain holds no Activity; in that case the rationale
    // check cannot run, and the authorize tap always falls back to the system permission dialog.
    val activity = context.findActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set only after the system dialog has returned in this composition. It tells "never asked"
    // apart from "asked and denied", because shouldShowRequestPermissionRationale returns false in
    // both cases.
    var hasRequestedCameraPermission by remember { mutableStateOf(false) }
    // Toggled by the round torch button; the scanner's update lambda reads it and calls setTorch.
    var flashlightEnabled by remember { mutableStateOf(false) }
    // Marks that a request has completed and forwards the granted flag to the caller.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasRequestedCameraPermission = true
        onCameraPermissionResult(granted)
    }

    // Reports the permission once when the screen first enters composition. The resume observer
    // below may report the same value again right afterwards, so the caller can receive repeated
    // identical values.
    LaunchedEffect(Unit) {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        onCameraPermissionResult(hasPermission)
    }

    // Re-checks on every ON_RESUME so that a grant made in the system settings page, opened by the
    // authorize tap, is picked up when the user comes back. Keying on lifecycleOwner moves the
    // observer if the owner changes, and onDispose detaches it from the old one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                onCameraPermissionResult(hasPermission)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The panel follows the caller's flag, not a local check, so the scanner appears only after
    // the caller passes the reported value back in.
    val panelShowsScanner = cameraPermissionGranted
    val panelScannedText = scannedDeviceName

    AppScreen(
        modifier = modifier,
        backgroundColor = AddDevicePageBackground
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Header row: the back button is aligned to the start, and the title is centered
            // across the full width, independent of the button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 17.dp, end = 16.dp)
                    .height(48.dp),
                contentAlignment = Alignment.TopStart
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart)
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = localized("返回")
                    )
                }
                Text(
                    text = localized("添加设备"),
                    color = Color.Black,
                    fontSize = 24.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            Column(
                modifier = Modifier
                    .padding(start = 31.dp, top = 20.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    text = localized("将二维码放到框内，即可自动扫描"),
                    color = AddDeviceMutedText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Normal
                )
                // The whole row, text and arrow together, is the tap target for the help screen.
                Row(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clickable(onClick = onQrHelpClick),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = localized("二维码在哪里"),
                        color = TextPrimary,
                        fontSize = 12.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Normal
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    // A negative rotate turns the arrow drawable a quarter turn counter-clockwise.
                    Icon(
                        painter = painterResource(R.drawable.ic_add_device_help_arrow_figma),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier
                            .size(10.dp)
                            .rotate(-90f)
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 88.dp),
                contentAlignment = Alignment.Center
            ) {
                // Fixed-size scanner panel. The shadow comes before the clip so it is drawn
                // outside the rounded shape instead of being cut off.
                Box(
                    modifier = Modifier
                        .width(312.dp)
                        .height(313.dp)
                        .shadow(
                            elevation = 16.dp,
                            shape = RoundedCornerShape(20.dp),
                            ambientColor = AddDevicePageShadow,
                            spotColor = AddDevicePageShadow
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .background(AddDevicePanelColor),
                    contentAlignment = Alignment.Center
                ) {
                    // Children stack in order: the camera preview first, the animated band above
                    // it, then the status texts on top.
                    if (panelShowsScanner) {
                        EmbeddedQrScanner(
                            flashlightEnabled = flashlightEnabled,
                            onScanned = onScanSuccess,
                            modifier = Modifier.fillMaxSize()
                        )
                        RadarScanOverlay(modifier = Modifier.fillMaxSize())

                        // The scanned name is shown at the bottom edge only when the caller passes
                        // a non-blank value.
                        if (!panelScannedText.isNullOrBlank()) {
                            Text(
                                text = panelScannedText,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 18.dp),
                                color = AddDeviceWhiteText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 16.sp
                            )
                        }

                        // The error text is passed through localized, just like the fixed labels,
                        // and sits at the top edge so it does not overlap the scanned name.
                        if (!scanErrorMessage.isNullOrBlank()) {
                            Text(
                                text = localized(scanErrorMessage),
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(start = 20.dp, top = 18.dp, end = 20.dp),
                                color = Color(0xFFFF7A7A),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 16.sp
                            )
                        }
                    } else {
                        // Shown whenever the caller reports no camera permission; the scanner is
                        // not composed at all, so no camera is opened.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = localized("未授权相机权限"),
                                color = AddDeviceWhiteText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 20.sp
                            )
                            Row(
                                modifier = Modifier
                                    .padding(top = 7.dp)
                                    .clickable {
                                        // Re-checks on tap. If permission was granted in the
                                        // meantime and the caller's flag still lags, it only
                                        // reports true instead of asking again.
                                        val hasCameraPermission = ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.CAMERA
                                        ) == PackageManager.PERMISSION_GRANTED

                                        if (hasCameraPermission) {
                                            onCameraPermissionResult(true)
                                        } else {
                                            // Settings open only after a request has returned
                                            // here, an Activity exists, and no rationale is due,
                                            // because that mix means the dialog will not show
                                            // again. Trace: first tap, not yet requested, so the
                                            // dialog opens. After one denial the rationale is
                                            // true, so the dialog opens again. After a permanent
                                            // denial the rationale is false, so the settings page
                                            // opens.
                                            val shouldOpenSettings = hasRequestedCameraPermission &&
                                                activity != null &&
                                                !ActivityCompat.shouldShowRequestPermissionRationale(
                                                    activity,
                                                    Manifest.permission.CAMERA
                                                )

                                            if (shouldOpenSettings) {
                                                // The resume observer above reports the new state
                                                // when the user returns from settings.
                                                context.openAppPermissionSettings()
                                            } else {
                                                permissionLauncher.launch(Manifest.permission.CAMERA)
                                            }
                                        }
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = localized("去授权"),
                                    color = AddDevicePrimaryGreen,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 20.sp
                                )
                                Spacer(modifier = Modifier.width(9.dp))
                                Icon(
                                    painter = painterResource(R.drawable.ic_add_device_authorize_arrow_figma),
                                    contentDescription = null,
                                    tint = Color.Unspecified,
                                    modifier = Modifier
                                        .width(10.dp)
                                        .height(6.dp)
                                )
                            }
                        }
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp),
                contentAlignment = Alignment.Center
            ) {
                // Round torch button: the 24dp corner radius is half of the 48dp size, which makes
                // a circle. The background turns green while the torch flag is on.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .shadow(
                            elevation = 8.dp,
                            shape = RoundedCornerShape(24.dp),
                            ambientColor = AddDevicePageShadow,
                            spotColor = AddDevicePageShadow
                        )
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            if (flashlightEnabled) AddDevicePrimaryGreen else AddDeviceSurfaceWhite
                        )
                        .clickable(enabled = cameraPermissionGranted) {
                            // Flipping the flag recomposes the screen, and the scanner's update
                            // lambda then calls setTorch with the new value. Without permission
                            // the click is disabled, but the flag keeps its last value.
                            flashlightEnabled = !flashlightEnabled
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_add_device_flashlight_figma),
                        contentDescription = localized("手电筒"),
                        tint = Color.Unspecified,
                        modifier = Modifier
                            .width(13.23f.dp)
                            .height(24.dp)
                    )
                }
            }

            // Takes up the remaining height so the manual-add button sits at the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))

            // Pill-shaped manual-add button: the 30dp radius is half of the 60dp height, giving
            // fully round ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 17.dp, end = 18.dp, bottom = 58.dp)
                    .height(60.dp)
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(30.dp),
                        ambientColor = AddDevicePageShadow,
                        spotColor = AddDevicePageShadow
                    )
                    .clip(RoundedCornerShape(30.dp))
                    .background(AddDeviceSurfaceWhite)
                    .clickable(onClick = onManualAdd),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The negative y offset lifts the hand icon by 1dp relative to the text
                    // baseline row.
                    Icon(
                        painter = painterResource(R.drawable.ic_manual_add_hand_figma),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier
                            .width(20.dp)
                            .height(24.dp)
                            .offset(y = (-1).dp)
                    )
                    Spacer(modifier = Modifier.width(13.dp))
                    Text(
                        text = localized("手动添加"),
                        color = TextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp
                    )
                }
            }
        }
    }
}

/**
 * Help screen reached from the "where is the QR code" row: a back button over a single white card
 * with explanatory text.
 */
@Composable
fun AddDeviceQrHelpScreen(
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    AppScreen(
        modifier = modifier,
        backgroundColor = AddDevicePageBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 17.dp, end = 16.dp)
                    .height(48.dp),
                contentAlignment = Alignment.TopStart
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart)
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = localized("返回")
                    )
                }
            }

            // The padding before the shadow places the card on the page. The padding after the
            // background insets the text inside the white card, so the text starts 65dp below the
            // card's top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 26.dp, end = 16.dp)
                    .height(204.dp)
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(20.dp),
                        ambientColor = AddDevicePageShadow,
                        spotColor = AddDevicePageShadow
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(AddDeviceSurfaceWhite)
                    .padding(start = 17.dp, top = 65.dp, end = 17.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = localized("二维码通常位于设备表面或说明书、包装盒等地方，请仔细查看。"),
                    color = Color.Black,
                    fontSize = 18.sp,
                    lineHeight = 27.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Decorative sweep over the camera preview; it runs on its own timer and has no link to decoding.
 */
@Composable
private fun RadarScanOverlay(modifier: Modifier = Modifier) {
    val infiniteTransition = rememberInfiniteTransition(label = "radar-scan")
    // progress goes linearly from 0 to 1 over 2200ms and then jumps back to 0 (Restart), so the
    // band only ever sweeps from top to bottom.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "radar-progress"
    )

    BoxWithConstraints(modifier = modifier) {
        val frameHorizontalInset = 14.dp
        val frameTopInset = 14.dp
        val scanLineHeight = 56.dp
        // Free vertical room for the band. In the 313dp panel it is 313 - 28 - 56 = 229dp, so the
        // band's top moves from 14dp to 243dp and its bottom stops at 299dp, which is 14dp above
        // the panel's bottom. coerceAtLeast keeps the padding non-negative when the box is shorter
        // than 84dp, because Compose padding rejects negative values.
        val travelDistance =
            (maxHeight - frameTopInset * 2 - scanLineHeight).coerceAtLeast(0.dp)

        // The band spans the width minus both insets, for example 312 - 28 = 284dp, and is placed
        // by top padding that grows with progress.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = frameTopInset + travelDistance * progress)
                .width(maxWidth - frameHorizontalInset * 2)
                .height(scanLineHeight)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            AddDevicePrimaryGreen.copy(alpha = 0.08f),
                            AddDevicePrimaryGreen.copy(alpha = 0.45f),
                            AddDevicePrimaryGreen.copy(alpha = 0.10f),
                            Color.Transparent
                        )
                    )
                )
        ) {
            // A bright 2dp line on the band's top edge, so it leads the sweep.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .align(Alignment.TopCenter)
                    .background(AddDevicePrimaryGreen.copy(alpha = 0.88f))
            )
        }
    }
}

/**
 * Hosts a BarcodeView inflated from a layout and keeps its camera in step with the lifecycle. The
 * callback is created once in the factory, so it reads shared MutableState holders rather than
 * captured plain values.
 */
@Composable
private fun EmbeddedQrScanner(
    flashlightEnabled: Boolean,
    onScanned: (String) -> Boolean,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Held as state so that assigning it in the factory restarts the lifecycle effect below with
    // the non-null view; the first effect run sees null.
    var barcodeView by remember { mutableStateOf<BarcodeView?>(null) }
    // Latch set by the first accepted result. It is never reset while this scanner stays in
    // composition, so later frames are ignored and resume calls are skipped.
    val didDeliverResult = remember { mutableStateOf(false) }
    // Last text the caller rejected; it starts as null, so the first decoded text never matches.
    val lastRejectedText = remember { mutableStateOf<String?>(null) }
    // Time of that rejection, in System.currentTimeMillis units.
    val lastRejectedAtMs = remember { mutableStateOf(0L) }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            val root = LayoutInflater.from(context).inflate(R.layout.view_qr_scanner, null, false)
            val view = root.findViewById<BarcodeView>(R.id.qr_barcode_view)!!
            view.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            view.decodeContinuous(
                object : BarcodeCallback {
                    // Called for each decoded frame while the view is running.
                    override fun barcodeResult(result: BarcodeResult) {
                        // After a delivered result, any frames still arriving before the pause
                        // takes effect are dropped.
                        if (didDeliverResult.value) return
                        // Results without text are skipped silently and do not touch the cooldown.
                        val text = result.text ?: return
                        val now = System.currentTimeMillis()
                        // A rejected code stays ignored for a short while so it is not reported on every frame
                        if (text == lastRejectedText.value &&
                            now - lastRejectedAtMs.value < RejectedScanCooldownMs
                        ) {
                            return
                        }
                        // Trace: "A" rejected at 1000, "A" again at 2000 is dropped, and "A" at
                        // 2600 is offered again. "B" at 1200 is offered at once, and if rejected
                        // it replaces "A" as the remembered text. On acceptance the latch is set
                        // and the camera is paused.
                        if (onScanned(text)) {
                            didDeliverResult.value = true
                            view.pause()
                        } else {
                            lastRejectedText.value = text
                            lastRejectedAtMs.value = now
                        }
                    }
                }
            )
            barcodeView = view
            view.resume()
            root
        },
        update = { root ->
            val view = root.findViewById<BarcodeView>(R.id.qr_barcode_view)!!
            barcodeView = view
            view.setTorch(flashlightEnabled)
            if (!didDeliverResult.value) {
                view.resume()
            }
        }
    )

    // Re-registers whenever the owner or the view instance changes.
    DisposableEffect(lifecycleOwner, barcodeView) {
        // Captured so that each observer controls only the view that existed when it was
        // registered.
        val currentView = barcodeView
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Restarts the camera on return to the foreground unless a result was already
                // delivered.
                Lifecycle.Event.ON_RESUME -> {
                    if (!didDeliverResult.value) {
                        currentView?.resume()
                    }
                }

                // Releases the camera while the screen is in the background.
                Lifecycle.Event.ON_PAUSE -> {
                    currentView?.pause()
                }

                // pauseAndWait blocks until the camera is closed, so destruction does not race an
                // open camera.
                Lifecycle.Event.ON_DESTROY -> {
                    currentView?.pauseAndWait()
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving composition, for example when permission drops and the panel switches branch,
        // detaches the observer and pauses the camera.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            currentView?.pause()
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext and stops at the first Activity. For example,
 * a ContextThemeWrapper around an Activity is unwrapped in one step. It returns null when the
 * chain ends in a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Opens the system details page for this app's own package, where the user can grant the camera
 * permission by hand.
 */
private fun Context.openAppPermissionSettings() {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null)
    ).apply {
        // Required when starting an activity from a context that may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}
