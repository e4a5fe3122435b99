package com.velsano.toothbrush.navigation

import android.app.Activity
import android.content.ContextWrapper
import android.net.Uri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.ui.device.AddDeviceProvisionViewModel
import com.velsano.toothbrush.ui.device.AddDeviceViewModel
import com.velsano.toothbrush.ui.device.DeviceSettingsViewModel
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.MessageViewModel
import com.velsano.toothbrush.ui.device.SharedDevicesViewModel
import com.velsano.toothbrush.ui.my.AgreementH5ViewModel
import com.velsano.toothbrush.ui.my.AppPermissionManagementScreen
import com.velsano.toothbrush.ui.my.ThirdPartyInfoSharingScreen
import com.velsano.toothbrush.ui.my.UserExperienceImprovementScreen

object AppRoutes {
    const val Discover = "discover"
    const val Login = "auth_login"
    const val Home = "home"
    const val Mallkit = "mallkit"
    const val My = "my"
    const val LoginPassword = "auth_login_password"
    const val Register = "auth_register"
    const val ResetPassword = "auth_reset_password"
    const val TempClient = "auth_temp_client"
    const val Agreement = "auth_agreement"
    const val AddDeviceQr = "add_device_qr"
    const val AddDeviceQrHelp = "add_device_qr_help"
    const val AddDeviceList = "add_device_list"
    const val AddDeviceWifiProvision = "add_device_wifi_provision"
    const val Messages = "messages"
    const val MessageDetailBase = "message_detail"
    const val DeviceDetailBase = "device_detail"
    const val DeviceOfflineHelp = "device_offline_help"
    const val DeviceCalendar = "device_calendar"
    const val DeviceGoalBase = "device_goal"
    const val DeviceGoalEditor = "device_goal_editor"
    const val DeviceGoalRewardPicker = "device_goal_reward_picker"
    const val DeviceGoalHistory = "device_goal_history"
    const val DeviceRewardRecords = "device_reward_records"
    const val DeviceSettings = "device_settings"
    const val DeviceLegalInfo = "device_legal_info"
    const val DeviceLegalUserAgreement = "device_legal_user_agreement"
    const val DeviceLegalPrivacyPolicy = "device_legal_privacy_policy"
    const val VoiceSettings = "voice_settings"
    const val DeviceSharing = "device_sharing"
    const val SharedDevices = "shared_devices"
    const val FirmwareUpdate = "firmware_update"
    const val FactoryReset = "factory_reset"
    // 我的模块子路由
    const val MyProfile = "my_profile"
    const val MyProfileEdit = "my_profile_edit"
    /**
     * This is the same string as MyProfileEdit, so both names lead to one destination. Registering
     * a second composable under this name would duplicate that route.
     */
    const val AccountManagement = AppRoutes.MyProfileEdit                                              // 个人信息编辑
    const val ToothbrushParentPortal = "toothbrush_parent_portal"                 // 家长端
    /**
     * This is a route template with {mode} and {status} placeholders. Callers must substitute real
     * values before navigating, since the literal template is not a concrete destination.
     */
    const val ToothbrushOrderFilter = "toothbrush_order_filter?mode={mode}&status={status}"  // 订单交易·筛选
    const val MyPointsCoupons = "my_points_coupons"                               // 积分优惠券
    const val MyRecommendAward = "my_recommend_award"                             // 推荐有奖
    const val MyInvoices = "my_invoices"                                           // 发票
    const val ImproveAgencyInfo = "improve_agency_info"                           // 完善代办机构信息
    const val TerritoryManagement = "territory_management"                         // 我的服务地区 / 地区管理
    const val ServiceCustomerManage = "service_customer_manage"                   // 服务客户管理
    const val BatchScanCustomerRegister = "batch_scan_customer_register"           // 批量扫码登记
    const val AddCustomer = "add_customer"                                         // 添加客户
    const val AddCustomerSuccess = "add_customer_success"                          // 客户添加成功
    const val BindMiniProgram = "bind_mini_program"                               // 绑定小程序
    const val RechargeList = "recharge_list"                                       // 充值列表（账户余额）
    const val UserExperienceImprovement = "user_experience_improvement"
    const val AccountDeactivate = "account_deactivate"
    const val AppPermissionManagement = "app_permission_management"
    const val ThirdPartyInfoSharing = "third_party_info_sharing"

    const val BindWechatMaishou = "bind_wechat_maishou"                           // 绑定收款微信
}

fun AppTab.route(): String = when (this) {
    AppTab.Discover -> AppRoutes.Discover
    // The Agency tab opens the login route rather than a route of its own.
    AppTab.Agency   -> AppRoutes.Login
    AppTab.Home     -> AppRoutes.Home
    AppTab.Toothbrush -> AppRoutes.Mallkit
    AppTab.My       -> AppRoutes.My
}

/**
 * These parameter names must match the navArgument names declared where the templates are
 * registered. The builder functions below fill them in with Uri.encode-d values.
 */
const val MessageDetailRouteTemplate = AppRoutes.MessageDetailBase + "?messageId={messageId}&invitationId={invitationId}"
const val DeviceDetailRouteTemplate = AppRoutes.DeviceDetailBase + "?deviceId={deviceId}&source={source}"
const val DeviceGoalRouteTemplate = AppRoutes.DeviceGoalBase + "?deviceId={deviceId}&source={source}"

fun messageDetailRoute(messageId: String, invitationId: String? = null): String {
    val encodedMessageId = Uri.encode(messageId)
    // A null or blank invitationId is sent as an empty value. The key stays in the query so the
    // URL still matches MessageDetailRouteTemplate, and the destination reads "" just as its
    // navArgument default gives.
    val encodedInvitationId = invitationId.orEmpty()
        .takeIf { it.isNotBlank() }
        ?.let { Uri.encode(it) }
    return if (encodedInvitationId == null) {
        "${AppRoutes.MessageDetailBase}?messageId=$encodedMessageId&invitationId="
    } else {
        "${AppRoutes.MessageDetailBase}?messageId=$encodedMessageId&invitationId=$encodedInvitationId"
    }
}

fun deviceDetailRoute(deviceId: String, source: String? = null): String {
    val encodedDeviceId = Uri.encode(deviceId)
    // A null or blank source becomes "normal", the same value as the navArgument default on the
    // detail route. Both paths therefore reach the screen with one value, e.g. source = "  " gives
    // "device_detail?deviceId=abc&source=normal".
    val encodedSource = source.orEmpty()
        .takeIf { it.isNotBlank() }
        ?.let { Uri.encode(it) }
        ?: "normal"
    return "${AppRoutes.DeviceDetailBase}?deviceId=$encodedDeviceId&source=$encodedSource"
}

fun deviceGoalRoute(deviceId: String, source: String? = null): String {
    val encodedDeviceId = Uri.encode(deviceId)
    // Same rule as deviceDetailRoute: a blank source falls back to "normal", which matches the
    // default declared for DeviceGoalRouteTemplate.
    val encodedSource = source.orEmpty()
        .takeIf { it.isNotBlank() }
        ?.let { Uri.encode(it) }
        ?: "normal"
    return "${AppRoutes.DeviceGoalBase}?deviceId=$encodedDeviceId&source=$encodedSource"
}

const val UserAgreementUrl = "https://agreements.example/user_agreement.html"
const val PrivacyPolicyUrl = "https://agreements.example/privacy_policy.html"

// ── 牙刷模块分享卡图片 URL ──
const val ShareCardUrlAddCustomer         = "https://your-cdn.com/share/add_customer.png"       // 添加客户海报
const val ShareCardUrlOrgSignContract      = "https://your-cdn.com/share/org_sign_contract.png"  // 机构签署合同海报
const val ShareCardUrlOrgInviteAgent       = "https://your-cdn.com/share/org_invite_agent.png"   // 机构邀请代理商上级海报二维码

// ── 「地区」模块分享卡图片 URL ──
const val ShareCardUrlTerritoryInviteAgent = "https://your-cdn.com/share/territory_invite_agent.png" // 地区报名申请落款上方二维码海报

// ── 「首页」模块分享卡图片 URL ──
const val ShareCardUrlHomeAcquireCustomer   = "https://your-cdn.com/share/home_acquire_customer.png"  // 拉新获客海报
const val ShareCardUrlHomeFreeProfit        = "https://your-cdn.com/share/home_free_profit.png"       // 0元分利海报

/**
 * This walks the ContextWrapper chain down through baseContext. It returns the first Activity
 * found, or null once a context that is not a wrapper is reached.
 */
private fun android.content.Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * This returns popBackStack's result, which is false when no entry was popped.
 */
private fun NavController.popBackStackSafely(): Boolean {
    return popBackStack()
}

/**
 * The three privacy and permission screens share the single agreementH5ViewModel passed in by the
 * caller.
 */
private fun NavGraphBuilder.myProfileGraph(
    navController: NavController,
    agreementH5ViewModel: AgreementH5ViewModel,
) {
    composable(AppRoutes.UserExperienceImprovement) {
        UserExperienceImprovementScreen(
            onBack = { navController.popBackStackSafely() },
        )
    }
    composable(AppRoutes.AppPermissionManagement) {
        AppPermissionManagementScreen(
            agreementH5ViewModel,
            onBack = { navController.popBackStackSafely() },
        )
    }
    composable(AppRoutes.ThirdPartyInfoSharing) {
        ThirdPartyInfoSharingScreen(
            agreementH5ViewModel,
            onBack = { navController.popBackStackSafely() },
        )
    }
}

/**
 * All device screens share the view model instances passed in here, so state set on one screen is
 * seen by the next. Routes such as DeviceSettings, DeviceCalendar and the goal sub-screens carry
 * no arguments, so any device context reaches them only through these shared instances.
 */
private fun NavGraphBuilder.deviceGraph(
    navController: NavController,
    addDeviceViewModel: AddDeviceViewModel,
    addDeviceProvisionViewModel: AddDeviceProvisionViewModel,
    authRepository: AuthRepository,
    messageViewModel: MessageViewModel,
    deviceSettingsViewModel: DeviceSettingsViewModel,
    sharedDevicesViewModel: SharedDevicesViewModel,
    deviceViewModel: DeviceViewModel,
    agreementH5ViewModel: AgreementH5ViewModel,
) {
    composable(AppRoutes.AddDeviceQr) {
        AddDeviceQrScreen(
            viewModel = addDeviceViewModel,
            onBack = { navController.popBackStack() },
            onContinue = {
                navController.navigate(AppRoutes.AddDeviceList)
            },
            onOpenHelp = {
                navController.navigate(AppRoutes.AddDeviceQrHelp) {
                    // Repeated taps on help reuse the help screen already on top instead of
                    // stacking copies of it.
                    launchSingleTop = true
                }
            },
        )
    }
    composable(AppRoutes.AddDeviceQrHelp) {
        AddDeviceQrHelpScreen(
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.AddDeviceList) {
        AddDeviceListScreen(
            viewModel = addDeviceViewModel,
            onBack = { navController.popBackStack() },
            onNext = { device ->
                addDeviceProvisionViewModel.prepareProvisioning(device)
                navController.navigate(AppRoutes.AddDeviceWifiProvision)
            },
        )
    }
    composable(AppRoutes.AddDeviceWifiProvision) {
        WifiProvisioningScreen(
            viewModel = addDeviceProvisionViewModel,
            deviceViewModel = deviceViewModel,
            onBack = { navController.popBackStack() },
            onSuccess = {
                navController.popBackStack(AppRoutes.Home, inclusive = false)
            },
        )
    }
    composable(AppRoutes.Messages) {
        MessagesScreen(
            viewModel = messageViewModel,
            authRepository = authRepository,
            onBack = { navController.popBackStack() },
            onMessageClick = { message ->
                navController.navigate(messageDetailRoute(message.id, message.invitationId))
            },
        )
    }
    composable(
        route = MessageDetailRouteTemplate,
        arguments = listOf(
            navArgument("messageId") { defaultValue = "" },
            navArgument("invitationId") { defaultValue = "" },
        ),
    ) { backStackEntry ->
        val messageId = Uri.decode(backStackEntry.arguments?.getString("messageId").orEmpty())
        // The collected list triggers a recomposition on each emission. initialMessage is null
        // until a message with this id is present, so the screen must accept a null message and
        // fall back to messageId.
        val initialMessage = messageViewModel.messages.collectAsStateWithLifecycle().value
            .firstOrNull { it.id == messageId }
        MessageDetailScreen(
            message = initialMessage,
            messageViewModel = messageViewModel,
            messageId = messageId,
            onBack = { navController.popBackStack() },
            onViewProfile = { userId ->
                navController.navigate("user_profile/${Uri.encode(userId)}")
            },
        )
    }
    // The defaults apply when a key is absent from the query. "normal" mirrors the fallback used
    // by deviceDetailRoute and deviceGoalRoute.
    composable(
        route = DeviceDetailRouteTemplate,
        arguments = listOf(
            navArgument("deviceId") { defaultValue = "" },
            navArgument("source") { defaultValue = "normal" },
        ),
    ) { entry ->
        DeviceDetailScreen(
            viewModel = deviceSettingsViewModel,
            sharedDevicesViewModel = sharedDevicesViewModel,
            deviceViewModel = deviceViewModel,
            deviceId = entry.arguments?.getString("deviceId").orEmpty(),
            source = entry.arguments?.getString("source").orEmpty(),
            onBack = { navController.popBackStack() },
            onSettings = { resolvedDeviceId ->
                navController.navigate(AppRoutes.DeviceSettings)
            },
            onOfflineHelp = {
                navController.navigate(AppRoutes.DeviceOfflineHelp)
            },
            onCalendar = {
                navController.navigate(AppRoutes.DeviceCalendar)
            },
            onGoal = { resolvedDeviceId, resolvedSource ->
                navController.navigate(deviceGoalRoute(resolvedDeviceId, resolvedSource))
            },
        )
    }
    composable(AppRoutes.DeviceOfflineHelp) {
        DeviceOfflineHelpScreen(
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.DeviceCalendar) {
        DeviceCalendarScreen(
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel,
            onBack = { navController.popBackStack() },
        )
    }
    composable(
        route = DeviceGoalRouteTemplate,
        arguments = listOf(
            navArgument("deviceId") { defaultValue = "" },
            navArgument("source") { defaultValue = "normal" },
        ),
    ) { entry ->
        DeviceGoalScreen(
            viewModel = deviceSettingsViewModel,
            sharedDevicesViewModel = sharedDevicesViewModel,
            deviceViewModel = deviceViewModel,
            deviceId = entry.arguments?.getString("deviceId").orEmpty(),
            source = entry.arguments?.getString("source").orEmpty(),
            onBack = { navController.popBackStack() },
            onEditGoal = {
                navController.navigate(AppRoutes.DeviceGoalEditor)
            },
            onChooseReward = {
                navController.navigate(AppRoutes.DeviceGoalRewardPicker)
            },
            onGoalHistory = {
                navController.navigate(AppRoutes.DeviceGoalHistory)
            },
            onRewardRecords = {
                navController.navigate(AppRoutes.DeviceRewardRecords)
            },
        )
    }
    composable(AppRoutes.DeviceGoalEditor) {
        DeviceGoalEditorScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
            onSaved = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.DeviceGoalRewardPicker) {
        DeviceGoalRewardPickerScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.DeviceGoalHistory) {
        DeviceGoalHistoryScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.DeviceRewardRecords) {
        DeviceRewardRecordsScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.DeviceSettings) {
        DeviceSettingsScreen(
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel,
            onBack = { navController.popBackStack() },
            onLegalInfo = {
                navController.navigate(AppRoutes.DeviceLegalInfo)
            },
            onVoiceSettings = {
                navController.navigate(AppRoutes.VoiceSettings)
            },
            onDeviceSharing = {
                navController.navigate(AppRoutes.DeviceSharing)
            },
            onFirmwareUpdate = {
                navController.navigate(AppRoutes.FirmwareUpdate)
            },
            onFactoryReset = {
                navController.navigate(AppRoutes.FactoryReset)
            },
            onDeviceRemoved = {
                navController.popBackStack(AppRoutes.Home, inclusive = false)
            },
        )
    }
    composable(AppRoutes.DeviceLegalInfo) {
        DeviceLegalInfoScreen(
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel,
            onBack = { navController.popBackStack() },
            onUserAgreement = {
                navController.navigate(AppRoutes.DeviceLegalUserAgreement)
            },
            onPrivacyPolicy = {
                navController.navigate(AppRoutes.DeviceLegalPrivacyPolicy)
            },
        )
    }
    // The two legal screens use the same composable and differ only in title, URL and
    // payloadFileName. Keep each file name paired with its URL.
    composable(AppRoutes.DeviceLegalUserAgreement) {
        DeviceLegalAgreementScreen(
            viewModel = deviceSettingsViewModel,
            agreementH5ViewModel = agreementH5ViewModel,
            onBack = { navController.popBackStack() },
            title = "《用户协议》",
            url = UserAgreementUrl,
            payloadFileName = "user_agreement.json",
        )
    }
    composable(AppRoutes.DeviceLegalPrivacyPolicy) {
        DeviceLegalAgreementScreen(
            viewModel = deviceSettingsViewModel,
            agreementH5ViewModel = agreementH5ViewModel,
            onBack = { navController.popBackStack() },
            title = "《隐私政策》",
            url = PrivacyPolicyUrl,
            payloadFileName = "privacy_policy.json",
        )
    }
    composable(AppRoutes.VoiceSettings) {
        VoiceSettingsScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
            onDeviceRemoved = {
                navController.popBackStack(AppRoutes.Home, inclusive = false)
            },
        )
    }
    composable(AppRoutes.DeviceSharing) {
        DeviceSharingScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.SharedDevices) {
        SharedDevicesScreen(
            viewModel = sharedDevicesViewModel,
            deviceSettingsViewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
            onDeviceClick = { deviceId ->
                navController.navigate(deviceDetailRoute(deviceId, "shared"))
            },
        )
    }
    composable(AppRoutes.FirmwareUpdate) {
        FirmwareUpdateScreen(
            viewModel = deviceSettingsViewModel,
            onBack = { navController.popBackStack() },
        )
    }
    composable(AppRoutes.FactoryReset) {
        FactoryResetScreen(
            viewModel = deviceSettingsViewModel,
            deviceViewModel = deviceViewModel,
            onBack = { navController.popBackStack() },
            onFactoryResetFinished = {
                navController.popBackStack(AppRoutes.Home, inclusive = false)
            },
        )
    }

}
