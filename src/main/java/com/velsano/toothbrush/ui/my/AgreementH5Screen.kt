/*
 * Shows one agreement document, loaded through AgreementH5ViewModel, inside a WebView, with an
 * optional revoke button and two bottom confirmation sheets. Keyed LaunchedEffects start the load,
 * show toasts and react to success flags in the collected uiState. The content area picks loading,
 * error, html, url or an empty-content error from that state. Sheet visibility lives in local
 * remembered state, while the actual revoke and consent requests go to the view model. Each
 * success flag is consumed by the view model before the matching caller callback runs. The private
 * helpers below build the shared sheet layout, its text, the error view and the WebView.
 */
package com.velsano.toothbrush.ui.my

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.velsano.toothbrush.data.network.AgreementH5Type
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.dividerColor
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary

/**
 * Renders the screen for one agreement type. Changing type reloads the document and resets both
 * sheet flags. Caller callbacks run only after the view model reports success for a revoke or
 * consent request.
 */
@Composable
fun AgreementH5Screen(
    type: AgreementH5Type,
    viewModel: AgreementH5ViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showRevokeButton: Boolean = true,
    showConsentDialogOnEnter: Boolean = false,
    onRevokeAction: () -> Unit = {},
    onConsentDialogShown: () -> Unit = {},
    onConsentAction: () -> Unit = {}
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Keyed on type so that switching to another agreement drops any open sheet instead of
    // carrying it over to the new document.
    var showRevokeConfirmSheet by remember(type) { mutableStateOf(false) }
    var showConsentConfirmSheet by remember(type) { mutableStateOf(false) }

    // Runs again only when type changes, so recompositions with the same type do not reload the
    // agreement.
    LaunchedEffect(type) {
        viewModel.loadAgreement(type)
    }

    // Keyed on both values, so the sheet opens whenever either changes while
    // showConsentDialogOnEnter is true. onConsentDialogShown lets the caller clear its flag so a
    // later type change does not open the sheet again.
    LaunchedEffect(type, showConsentDialogOnEnter) {
        if (showConsentDialogOnEnter) {
            showConsentConfirmSheet = true
            onConsentDialogShown()
        }
    }

    // The effect restarts only when toast changes value, so each distinct message is shown once.
    // clearToast is called right after display so the view model can drop the message it has
    // already shown.
    LaunchedEffect(uiState.toast) {
        uiState.toast?.let { message ->
            context.showLocalizedToast(message)
            viewModel.clearToast()
        }
    }

    // The flag is consumed before onRevokeAction runs so the event is handled once. When the flag
    // flips back to false, the effect restarts but its body does nothing.
    LaunchedEffect(uiState.isRevokeSuccess) {
        if (uiState.isRevokeSuccess) {
            viewModel.consumeRevokeSuccess()
            onRevokeAction()
        }
    }

    // Same once-only pattern as revoke: consume the consent flag first, then notify the caller
    // through onConsentAction.
    LaunchedEffect(uiState.isConsentSuccess) {
        if (uiState.isConsentSuccess) {
            viewModel.consumeConsentSuccess()
            onConsentAction()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top
        ) {
            // Uses the server title unless it is null or blank; for example, a title of "   "
            // falls back to type.title. The chosen string is localized in both cases.
            MyTopBar(
                title = (uiState.title?.takeIf { it.isNotBlank() } ?: type.title).localized(),
                onBack = onBack
            )

            HorizontalDivider(
                color = dividerColor,
                thickness = 0.5.dp
            )

            // weight(1f) gives this card all the height left after the top bar, the divider and
            // the optional revoke button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 11.dp, vertical = 13.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceWhite)
            ) {
                // Branch order sets priority: loading beats error, and error beats content. Html
                // wins over url when both are present. When none apply, an empty-content message
                // with retry is shown.
                when {
                    uiState.isLoading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = textPrimary)
                        }
                    }

                    // errorMessage is nullable, so comparing with true treats null as no error. A
                    // blank message also falls through to the content branches.
                    uiState.errorMessage?.isNotBlank() == true -> {
                        AgreementErrorState(
                            message = uiState.errorMessage.orEmpty(),
                            onRetry = { viewModel.retry() }
                        )
                    }

                    !uiState.html.isNullOrBlank() -> {
                        // key on the html string disposes the old WebView and builds a new one
                        // when the markup changes. AgreementWebView loads content only in its
                        // factory, so without key a new string would never be displayed.
                        key(uiState.html) {
                            AgreementWebView(
                                html = uiState.html,
                                url = null
                            )
                        }
                    }

                    !uiState.url.isNullOrBlank() -> {
                        // Same recreation rule as the html branch, keyed on the url string
                        // instead.
                        key(uiState.url) {
                            AgreementWebView(
                                html = null,
                                url = uiState.url
                            )
                        }
                    }

                    else -> {
                        AgreementErrorState(
                            message = "协议内容为空".localized(),
                            onRetry = { viewModel.retry() }
                        )
                    }
                }
            }

            if (showRevokeButton) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundGray)
                        .padding(horizontal = 18.dp)
                        .navigationBarsPadding()
                        .padding(top = 20.dp, bottom = 16.dp)
                ) {
                    // Clicks are disabled while a revoke request is running, so no second
                    // confirmation can open. The label is replaced by a small spinner during that
                    // time.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(surfaceWhite)
                            .clickable(enabled = !uiState.isRevoking) {
                                showRevokeConfirmSheet = true
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (uiState.isRevoking) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = textPrimary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "取消授权".localized(),
                                color = textPrimary,
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }

        // The sheets come after the Column inside the outer Box, so they draw over the whole
        // screen, top bar included. Each sheet hides itself before starting its request.
        if (showRevokeConfirmSheet) {
            // Passes the raw type.title, not the localized or server title, because
            // buildRevokeAgreementDescription compares this value against a fixed source-language
            // string.
            RevokeAgreementConfirmSheet(
                agreementTitle = type.title,
                onCancel = { showRevokeConfirmSheet = false },
                onConfirm = {
                    showRevokeConfirmSheet = false
                    viewModel.revokeAgreementAuthorization()
                }
            )
        }

        if (showConsentConfirmSheet) {
            // Disagreeing is handled as a revocation. It calls the same view model method as the
            // revoke button, so success ends in onRevokeAction. Agreeing calls the consent method
            // and ends in onConsentAction.
            LatestAgreementConsentSheet(
                onDisagree = {
                    showConsentConfirmSheet = false
                    viewModel.revokeAgreementAuthorization()
                },
                onAgree = {
                    showConsentConfirmSheet = false
                    viewModel.consentAgreementAuthorization()
                }
            )
        }
    }
}

/**
 * Revoke confirmation sheet. Its explanation text depends on which agreement title is passed in.
 */
@Composable
private fun RevokeAgreementConfirmSheet(
    agreementTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    AgreementConfirmSheet(
        title = "取消授权说明".localized(),
        description = buildRevokeAgreementDescription(agreementTitle),
        cancelText = "取消".localized(),
        confirmText = "确定".localized(),
        cancelBackground = disabledButton,
        confirmBackground = primaryAccent,
        onCancel = onCancel,
        onConfirm = onConfirm
    )
}

/**
 * Consent sheet for updated agreements. Its cancel side maps to onDisagree, which leads to
 * revocation.
 */
@Composable
private fun LatestAgreementConsentSheet(
    onDisagree: () -> Unit,
    onAgree: () -> Unit
) {
    AgreementConfirmSheet(
        title = "隐私政策更新".localized(),
        description = buildLatestAgreementConsentDescription(),
        cancelText = "不同意".localized(),
        confirmText = "同意".localized(),
        cancelBackground = disabledButton,
        confirmBackground = primaryAccent,
        onCancel = onDisagree,
        onConfirm = onAgree
    )
}

/**
 * Shared layout for both sheets: a dimmed full-screen scrim with a fixed 539dp panel anchored at
 * the bottom. Both sheets use the same test tags, so tests tell them apart by their text.
 */
@Composable
private fun AgreementConfirmSheet(
    title: String,
    description: String,
    cancelText: String,
    confirmText: String,
    cancelBackground: Color,
    confirmBackground: Color,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping the scrim calls onCancel. For the consent sheet this is onDisagree, so dismissing it
    // by tapping outside also starts a revocation.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onCancel)
            .testTag("revokeAgreementConfirmOverlay"),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The panel has rounded top corners only, so it reads as a sheet rising from the bottom
        // edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(539.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 20.dp,
                        topEnd = 20.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
                .background(Color(0xFFF1F1F1))
                .pointerInput(Unit) { detectTapGestures { } }
                .navigationBarsPadding()
                .padding(start = 17.dp, end = 17.dp)
                .testTag("revokeAgreementConfirmSheet")
        ) {
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 21.dp),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            // weight(1f) with verticalScroll keeps long text inside the fixed-height panel. The
            // text scrolls between the title and the buttons.
            Text(
                text = description,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 30.dp)
                    .verticalScroll(rememberScrollState()),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            )

            // The buttons take a fixed width in total: 154 + 14 + 154 = 322dp, plus 19dp of row
            // padding and 34dp of panel padding, for 375dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 5.dp, bottom = 28.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel sits on the left and confirm on the right. The test tags are the same for
                // both sheets.
                RevokeAgreementSheetButton(
                    text = cancelText,
                    background = cancelBackground,
                    onClick = onCancel,
                    modifier = Modifier.testTag("revokeAgreementCancelButton")
                )
                Spacer(Modifier.width(14.dp))
                RevokeAgreementSheetButton(
                    text = confirmText,
                    background = confirmBackground,
                    onClick = onConfirm,
                    modifier = Modifier.testTag("revokeAgreementConfirmButton")
                )
            }
        }
    }
}

@Composable
private fun RevokeAgreementSheetButton(
    text: String,
    background: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fixed 154 by 60dp size, with a 40dp corner radius that is larger than half the height,
    // giving a fully rounded pill shape.
    Box(
        modifier = modifier
            .size(width = 154.dp, height = 60.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Builds the revoke explanation as four paragraphs: intro, data clearing, device unbinding and
 * account status. Each paragraph is given as a source-language and English pair to
 * AppLocalizer.localize.
 */
private fun buildRevokeAgreementDescription(agreementTitle: String): String {
    // Exact match on the source-language title. Any other value, including a localized title, gets
    // the user-agreement wording for the intro and data paragraphs.
    val isPrivacyPolicy = agreementTitle == "隐私政策"
    val introSource = if (isPrivacyPolicy) {
        "请您确保您是有权进行本次撤回同意隐私政策操作的相关当事人。取消授权即撤回隐私政策同意，操作后将产生如下影响："
    } else {
        "请您确保您是有权进行本次撤回同意用户协议操作的相关当事人。取消授权即撤回用户协议同意，操作后将产生如下影响："
    }
    val introEnglish = if (isPrivacyPolicy) {
        "Please ensure that you are the relevant party who has the right to withdraw your consent to the privacy policy. Canceling authorization means withdrawing consent to the privacy policy. The operation will have the following effects:"
    } else {
        "Please ensure that you are the relevant party who has the right to withdraw your consent to the user agreement. Canceling authorization means withdrawing consent to the user agreement. The operation will have the following effects:"
    }
    val dataClearingSource = "数据清空：系统将会停止收集您的个人信息。您使用iGrono应用过程中产生的数据将被清空。"
    val dataClearingEnglish = if (isPrivacyPolicy) {
        "Data clearing: the system will stop collecting your personal information. The data generated during your use of the iGrono application will be cleared."
    } else {
        "Data clearing: the system will stop collecting your personal information. The data generated during your use of the ino application will be cleared."
    }
    val deviceUnbindingSource = "设备解除绑定：iGrono账号中，所有设备会与您当前登录的账号解除绑定，并清除设备之前存储在服务器的数据。如果您需要重新使用设备，需要您再次进行绑定并且重新授权。"
    val deviceUnbindingEnglish = "Device unbinding: In the iGrono account, all devices will be unbound from the account you are currently logged in to, and the data previously stored on the server will be cleared. If you need to use the device again, you need to bind it again and re-authorize it."
    val accountStatusSource = "账号状态：账号仍然保留，取消后自动退出登录。再次使用需要您进行登录并且重新授权。"
    val accountStatusEnglish = "Account status: The account is still retained and will automatically log out after cancellation. Re-use requires you to log in and re-authorize."
    // The empty entries create a blank line between paragraphs. Joined with "\n", the result looks
    // like "intro\n\ndata\n\ndevice\n\naccount", with no trailing newline.
    return listOf(
        AppLocalizer.localize(introSource, introEnglish),
        "",
        AppLocalizer.localize(dataClearingSource, dataClearingEnglish),
        "",
        AppLocalizer.localize(deviceUnbindingSource, deviceUnbindingEnglish),
        "",
        AppLocalizer.localize(accountStatusSource, accountStatusEnglish)
    ).joinToString("\n")
}

/**
 * Each fragment is localized on its own and joined with explicit breaks. A single "\n" wraps lines
 * within a paragraph, and "\n\n" separates the three paragraphs.
 */
private fun buildLatestAgreementConsentDescription(): String {
    return buildString {
        append("我们更新了隐私政策和用户协议。请您仔细阅读".localized())
        append("\n")
        append("最新协议内容，了解我们如何收集、使用、存储".localized())
        append("\n")
        append("和保护您的个人信息。".localized())
        append("\n\n")
        append("点击“同意”表示您已阅读并同意最新协议，".localized())
        append("\n")
        append("可以继续使用 ino 应用及相关服务。".localized())
        append("\n\n")
        append("如果您点击“不同意”，将视为撤回协议授权，".localized())
        append("\n")
        append("系统会取消授权并退出当前账号。".localized())
    }
}

/**
 * Used for both load errors and empty content. Only the retry text is clickable, and it calls
 * onRetry.
 */
@Composable
private fun AgreementErrorState(
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            color = textSecondary,
            textAlign = TextAlign.Center
        )
        Text(
            text = "点击重试".localized(),
            modifier = Modifier
                .padding(top = 16.dp)
                .clickable(onClick = onRetry),
            color = textPrimary
        )
    }
}

/**
 * Shows either html or url, checked in that order. The WebView is created and loaded only in the
 * factory, with no update block. Later argument changes therefore need the caller's key to force a
 * new instance.
 */
@Composable
private fun AgreementWebView(
    html: String?,
    url: String?
) {
    val context = LocalContext.current

    AndroidView(
        factory = {
            WebView(context).apply {
                setBackgroundColor(android.graphics.Color.WHITE)
                // JavaScript and DOM storage are enabled so pages that use scripts or web storage
                // can render.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Setting any WebViewClient keeps link navigation inside this WebView instead of
                // handing URLs to an external app.
                webViewClient = object : WebViewClient() {}
                if (!html.isNullOrBlank()) {
                    // With a null base URL, relative links and resources in the markup have no
                    // base to resolve against.
                    loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                } else if (!url.isNullOrBlank()) {
                    loadUrl(url)
                }
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
