/*
 * Renders the add-device provisioning flow as one Compose screen whose body switches on the view
 * model's current page. State comes from the view model's uiState flow, and every user action is
 * forwarded back to the view model, so the pages hold no state of their own. The location
 * permission is checked on entry and on every resume and reported to the view model. The
 * connecting page maps the connection phase onto three displayed steps through stepOf, marking
 * each one done, running, pending or failed. Shared private helpers give the headings, cards,
 * fields and buttons a common layout.
 */
package com.velsano.toothbrush.ui.device

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.DisabledButton
import com.velsano.toothbrush.ui.theme.LinkAccent
import com.velsano.toothbrush.ui.theme.PrimaryAccent
import com.velsano.toothbrush.ui.theme.TextPrimary

private val ProvisionSurfaceWhite = Color(0xFFFFFFFF)
/**
 * Alpha 0x4D is about 30% opacity; the card shadows use it for both the ambient and spot colours.
 */
private val ProvisionShadow = Color(0x4D9CA4AC)
private val ProvisionMutedText = Color(0xFF9D9D9D)
private val ProvisionErrorText = Color(0xFFFF4D4F)
/**
 * Shared by the router form card and ProvisionCard, so both shadow and clip to the same 20 dp
 * corners.
 */
private val ProvisionCardShape = RoundedCornerShape(20.dp)
/**
 * On a 60 dp high button, a 30 dp radius makes both ends fully round.
 */
private val ProvisionButtonShape = RoundedCornerShape(30.dp)

/**
 * 设备配网页面：路由器表单 → 2.4GHz 提示 → 连接设备热点 → 连接中 → 成功/失败。
 *
 * The pages follow [AddDeviceProvisionUiState.currentScreen]. Back (top bar and system) first
 * steps back inside the flow through [AddDeviceProvisionViewModel.handleBack]; only on the router
 * form does it reach [onBackClick]. "完成" after a successful run reports the device did.
 */
@Composable
fun AddDeviceProvisionScreen(
    viewModel: AddDeviceProvisionViewModel,
    onBackClick: () -> Unit = {},
    onProvisionSuccess: (deviceDid: String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on each new uiState value; every page below reads this
    // one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both the top-bar arrow and BackHandler use this lambda, so the two back paths always behave
    // the same way.
    val onBack = { if (!viewModel.handleBack()) onBackClick() }
    // The launcher result goes straight to the view model, so a denial is reported as false, just
    // like a missing permission at startup.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted -> viewModel.onLocationPermissionResult(granted) }

    // This is a local function rather than a stored value, so each call checks the permission
    // again instead of reusing the result from composition.
    fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    // Reports the permission on entry; a granted permission also reads the current SSID.
    LaunchedEffect(Unit) {
        viewModel.onLocationPermissionResult(hasLocationPermission())
    }

    // The user may switch Wi-Fi or grant the permission in system settings, so both are read
    // again on every resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.onLocationPermissionResult(hasLocationPermission())
            }
        }
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME, so this
        // also fires right after entry, alongside the LaunchedEffect call.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle owner changes or the screen leaves
        // composition, so a stale observer cannot keep calling the view model.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Intercepts system back while this screen is composed and sends it through the same
    // flow-aware step back.
    BackHandler(onBack = onBack)

    AppScreen(modifier = modifier, backgroundColor = BackgroundGray) {
        // Each page below is a ColumnScope extension, so its weighted Spacer can push the button
        // to the bottom of this column.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 17.dp, end = 16.dp)
                    .height(48.dp)
            ) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = localized("返回"))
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

            when (uiState.currentScreen) {
                // The permission request is launched here because the launcher belongs to this
                // composable; the page only reports the tap.
                ProvisioningScreen.ROUTER_FORM -> RouterFormPage(
                    uiState = uiState,
                    onRequestLocationPermission = {
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    onSsidChange = viewModel::updateRouterSsid,
                    onPasswordChange = viewModel::updateRouterPassword,
                    onTogglePasswordVisibility = viewModel::togglePasswordVisibility,
                    onOpenRouterWarning = viewModel::openRouterWarning,
                    onNext = viewModel::requestNextStep,
                )

                // Confirming the warning returns to the router form instead of moving the flow
                // forward.
                ProvisioningScreen.ROUTER_WARNING -> RouterWarningPage(
                    onConfirm = viewModel::returnToRouterForm,
                )

                ProvisioningScreen.HOTSPOT -> HotspotPage(
                    onConnect = viewModel::connectDeviceHotspot,
                )

                // onFinish reads deviceDid from the uiState of the latest recomposition; the page
                // only offers the finish button while canFinish holds.
                ProvisioningScreen.CONNECTING -> ConnectingPage(
                    uiState = uiState,
                    onRetry = viewModel::retryProvisioning,
                    onFinish = { onProvisionSuccess(uiState.deviceDid) },
                )
            }
        }
    }
}

/**
 * Router form page: a permission prompt when location access is missing, the SSID and password
 * fields in a card, a 2.4 GHz note that opens the warning page, a hint or error line, and the next
 * button.
 */
@Composable
private fun ColumnScope.RouterFormPage(
    uiState: AddDeviceProvisionUiState,
    onRequestLocationPermission: () -> Unit,
    onSsidChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onOpenRouterWarning: () -> Unit,
    onNext: () -> Unit,
) {
    ProvisionHeading(
        title = "选择家庭Wi-Fi",
        hint = "为保证快速配网，请先将手机连接至家庭2.4GHz Wi-Fi网络",
    )
    // The prompt row appears only while the permission is missing, and a tap anywhere on the row
    // requests it.
    if (!uiState.locationPermissionGranted) {
        Row(
            modifier = Modifier
                .padding(start = 31.dp, top = 12.dp, end = 31.dp)
                .clickable(onClick = onRequestLocationPermission),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight without fill lets the message wrap and shrink while keeping the link text
            // beside it visible.
            Text(
                text = localized("App需要位置权限扫描附近的Wi-Fi网络"),
                color = TextPrimary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.weight(1f, fill = false)
            )
            Spacer(Modifier.width(8.dp))
            Text(text = localized("去开启"), color = LinkAccent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 24.dp, end = 16.dp)
            .fillMaxWidth()
            .shadow(16.dp, ProvisionCardShape, ambientColor = ProvisionShadow, spotColor = ProvisionShadow)
            .clip(ProvisionCardShape)
            .background(ProvisionSurfaceWhite)
            .padding(horizontal = 17.dp, vertical = 8.dp)
    ) {
        ProvisionField(
            // An undetected SSID shows the empty field with its prompt instead of a placeholder value.
            value = if (uiState.isSsidDetected) uiState.routerSsid else "",
            placeholder = "连接路由器",
            onValueChange = onSsidChange,
            leadingIcon = R.drawable.ic_wifi_illustration,
            modifier = Modifier.testTag("provisionSsidInput"),
        )
        // A 0.5 dp divider between the two fields, drawn in the disabled-button colour.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(DisabledButton))
        // The visibility toggle only changes how the text is drawn; the value passed on is always
        // the raw password.
        ProvisionField(
            value = uiState.routerPassword,
            placeholder = "输入密码",
            onValueChange = onPasswordChange,
            visualTransformation = if (uiState.passwordVisible) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            trailing = {
                Icon(
                    painter = painterResource(
                        if (uiState.passwordVisible) R.drawable.ic_visibility else R.drawable.ic_visibility_off
                    ),
                    contentDescription = localized(if (uiState.passwordVisible) "隐藏密码" else "显示密码"),
                    tint = Color.Unspecified,
                    modifier = Modifier.size(20.dp).clickable(onClick = onTogglePasswordVisibility)
                )
            },
            modifier = Modifier.testTag("provisionPasswordInput"),
        )
    }
    // The whole note is tappable and opens the warning page, whose confirm button leads back here.
    Text(
        text = localized("*设备仅支持连接2.4GHz频段网络，请确保连接的家庭网络为2.4GHz或2.4/5GHz双频网络"),
        color = ProvisionMutedText,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        modifier = Modifier
            .padding(start = 31.dp, top = 12.dp, end = 31.dp)
            .clickable(onClick = onOpenRouterWarning)
    )
    // When errorMessage is set, it replaces the default hint and turns the line to the error
    // colour; it is passed through localized like the fixed strings.
    Text(
        text = localized(uiState.errorMessage ?: "请确保输入正确的Wi-Fi密码"),
        color = if (uiState.errorMessage != null) ProvisionErrorText else ProvisionMutedText,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(start = 31.dp, top = 8.dp, end = 31.dp)
    )
    // Takes up the remaining column height so the button sits at the bottom of the screen.
    Spacer(Modifier.weight(1f))
    // Stays disabled until the view model reports canContinue; when disabled, the button both
    // turns grey and ignores taps.
    ProvisionButton(text = "下一步", enabled = uiState.canContinue, onClick = onNext)
}

/**
 * A static explanation of the 2.4 GHz requirement, with a single confirm button.
 */
@Composable
private fun ColumnScope.RouterWarningPage(onConfirm: () -> Unit) {
    ProvisionHeading(title = "选择家庭Wi-Fi")
    ProvisionCard {
        Image(
            painter = painterResource(R.drawable.ic_wifi_illustration),
            contentDescription = null,
            modifier = Modifier.size(96.dp).align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = localized("设备仅支持连接2.4GHz频段网络，请确保连接家庭网络为2.4GHz或2.4/5GHz双频网络"),
            color = Color.Black,
            fontSize = 16.sp,
            lineHeight = 24.sp
        )
    }
    Spacer(Modifier.weight(1f))
    ProvisionButton(text = "确定", onClick = onConfirm)
}

/**
 * Explains how to put the brush into provisioning mode; the connect button hands control to the
 * view model's hotspot step.
 */
@Composable
private fun ColumnScope.HotspotPage(onConnect: () -> Unit) {
    ProvisionHeading(title = "连接设备热点")
    ProvisionCard {
        Image(
            painter = painterResource(R.drawable.img_add_device_provision_hotspot_figma),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(180.dp)
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = localized("在开机状态下，连续点按3次按键，确保牙刷处于配网模式，此时屏幕进入配网界面。"),
            color = Color.Black,
            fontSize = 16.sp,
            lineHeight = 24.sp
        )
    }
    Spacer(Modifier.weight(1f))
    ProvisionButton(text = "去连接", onClick = onConnect)
}

/**
 * Shows the three-step progress list; the heading switches to success once canFinish holds, and no
 * button is shown while the run is neither finished nor failed.
 */
@Composable
private fun ColumnScope.ConnectingPage(
    uiState: AddDeviceProvisionUiState,
    onRetry: () -> Unit,
    onFinish: () -> Unit,
) {
    // On failure, connectionPhase is FAILED, so the failed step has to come from failedAtPhase; if
    // that is null, stepOf gives 0 and the first step shows as failed.
    val failed = uiState.connectionPhase == ConnectionPhase.FAILED
    ProvisionHeading(
        title = if (uiState.canFinish) "配网成功" else "正在连接",
        hint = "请保持设备与手机尽可能靠近，并保持网络畅通",
    )
    // The step shown as running (or failed) comes from the phase itself, not from enum order:
    // the device is joined and keyed first, then the router config goes over, then the device
    // joins the network and is registered and polled on the server.
    val currentStep = stepOf(if (failed) uiState.failedAtPhase else uiState.connectionPhase)
    ProvisionCard {
        ProvisionSteps.forEachIndexed { index, step ->
            val stepState = when {
                // Example: a failure during TRANSFERRING_CONFIG gives currentStep 1, so step 0 is
                // done, step 1 has failed and step 2 is pending. canFinish overrides this and
                // marks every step done.
                uiState.canFinish || index < currentStep -> StepState.DONE
                index > currentStep -> StepState.PENDING
                failed -> StepState.FAILED
                else -> StepState.RUNNING
            }
            ProvisionStepRow(step = step, state = stepState)
        }
        // The error text appears only on failure and only when it is non-blank; a message set
        // during a running phase stays hidden on this page.
        if (failed && !uiState.errorMessage.isNullOrBlank()) {
            Text(
                text = localized(uiState.errorMessage),
                color = ProvisionErrorText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 8.dp).testTag("provisionErrorMessage")
            )
        }
    }
    Spacer(Modifier.weight(1f))
    when {
        // canFinish is checked first, so the finish button wins if the phase is also FAILED.
        uiState.canFinish -> ProvisionButton(text = "完成", onClick = onFinish)
        failed -> ProvisionButton(text = "重试", onClick = onRetry)
    }
}

/**
 * The display states of one step row, worked out per index in ConnectingPage.
 */
private enum class StepState { PENDING, RUNNING, DONE, FAILED }

/**
 * Holds a step's captions; a pending step reuses the running caption, shown in the muted colour.
 */
private class ProvisionStep(val running: String, val done: String, val failed: String)

/**
 * The order of this list is both the order shown on screen and the index that stepOf returns.
 */
private val ProvisionSteps = listOf(
    ProvisionStep("手机连接设备中...", "手机连接设备成功", "手机连接设备失败"),
    ProvisionStep("向设备传输信息中...", "向设备传输信息成功", "向设备传输信息失败"),
    ProvisionStep("设备连接网络中...", "设备连接网络成功", "设备连接网络失败"),
)

/** Index in [ProvisionSteps] of the step a phase belongs to; SUCCESS lies past the last. */
private fun stepOf(phase: ConnectionPhase?): Int = when (phase) {
    /**
     * null, meaning no recorded failed phase, maps to the first step.
     */
    ConnectionPhase.CONNECTING_AP, ConnectionPhase.KEY_EXCHANGE, null -> 0
    ConnectionPhase.TRANSFERRING_CONFIG -> 1
    /**
     * FAILED itself maps to the last step; this is reached only when failedAtPhase holds FAILED.
     */
    ConnectionPhase.SERVER_REGISTER, ConnectionPhase.POLLING_RESULT, ConnectionPhase.FAILED -> 2
    /**
     * One past the last index, so index < currentStep marks every step done: 0, 1 and 2 are all
     * less than 3.
     */
    ConnectionPhase.SUCCESS -> ProvisionSteps.size
}

/**
 * Draws a 44 dp row with a 20 dp status slot holding a spinner while running, a check mark when
 * done, or a 12 dp dot that is red on failure and grey while pending.
 */
@Composable
private fun ProvisionStepRow(step: ProvisionStep, state: StepState) {
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
            when (state) {
                StepState.RUNNING -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = LinkAccent,
                    strokeWidth = 2.dp
                )
                StepState.DONE -> Icon(
                    painter = painterResource(R.drawable.ic_check_circle),
                    contentDescription = null,
                    tint = LinkAccent,
                    modifier = Modifier.size(20.dp)
                )
                // A 6 dp corner radius on a 12 dp box draws a circle.
                StepState.FAILED -> Box(Modifier.size(12.dp).clip(RoundedCornerShape(6.dp)).background(ProvisionErrorText))
                StepState.PENDING -> Box(Modifier.size(12.dp).clip(RoundedCornerShape(6.dp)).background(DisabledButton))
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = localized(
                when (state) {
                    StepState.DONE -> step.done
                    StepState.FAILED -> step.failed
                    else -> step.running
                }
            ),
            color = when (state) {
                StepState.PENDING -> ProvisionMutedText
                StepState.FAILED -> ProvisionErrorText
                else -> TextPrimary
            },
            fontSize = 16.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * Title and optional hint both go through localized, so callers pass source strings rather than
 * translated text.
 */
@Composable
private fun ProvisionHeading(title: String, hint: String? = null) {
    Column(Modifier.padding(start = 31.dp, top = 20.dp, end = 31.dp).fillMaxWidth()) {
        Text(
            text = localized(title),
            color = TextPrimary,
            fontSize = 20.sp,
            lineHeight = 28.sp,
            fontWeight = FontWeight.Medium
        )
        if (hint != null) {
            Text(
                text = localized(hint),
                color = ProvisionMutedText,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * The same shadowed white card as the router form, but with even 17 dp inner padding; its content
 * runs in ColumnScope so children can centre themselves horizontally.
 */
@Composable
private fun ProvisionCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 24.dp, end = 16.dp)
            .fillMaxWidth()
            .shadow(16.dp, ProvisionCardShape, ambientColor = ProvisionShadow, spotColor = ProvisionShadow)
            .clip(ProvisionCardShape)
            .background(ProvisionSurfaceWhite)
            .padding(17.dp),
        content = content
    )
}

/**
 * A single-line text field with a placeholder overlay, an optional leading drawable and an
 * optional trailing slot.
 */
@Composable
private fun ProvisionField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: Int? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tint Unspecified keeps the drawable's own colours.
        if (leadingIcon != null) {
            Icon(
                painter = painterResource(leadingIcon),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(12.dp))
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn beneath the field in the same Box and disappears once the
            // value is non-empty; it is never part of the entered text.
            if (value.isEmpty()) {
                Text(text = localized(placeholder), color = ProvisionMutedText, fontSize = 16.sp)
            }
            // The caller's modifier, which carries the test tag, is applied to the text field
            // rather than the row, so tests find the input itself.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = TextPrimary, fontSize = 16.sp),
                visualTransformation = visualTransformation,
                modifier = modifier.fillMaxWidth()
            )
        }
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

@Composable
private fun ProvisionButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // clickable comes after clip, so the ripple follows the rounded shape; the 58 dp bottom
    // padding lies outside the button and does not respond to taps.
    Box(
        modifier = Modifier
            .padding(start = 17.dp, end = 18.dp, bottom = 58.dp)
            .fillMaxWidth()
            .height(60.dp)
            .clip(ProvisionButtonShape)
            .background(if (enabled) PrimaryAccent else DisabledButton)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label stays in TextPrimary whether or not the button is enabled; only the background
        // shows the disabled state.
        Text(
            text = localized(text),
            color = TextPrimary,
            fontSize = 20.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
