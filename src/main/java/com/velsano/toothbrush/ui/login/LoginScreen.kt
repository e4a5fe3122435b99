/*
 * Builds the mainland phone-and-SMS login page and the social login row beneath it. The screen
 * reads PhoneLoginViewModel properties directly for field values, countdown, flags and one-shot
 * messages, and sends edits and actions back through its methods. Success, toast and error signals
 * are consumed by effects keyed on their values. Only the region dialog's visibility is held
 * locally. Google and Facebook taps go through SocialLoginMethods, which runs the sign-in managers
 * in a coroutine and routes each outcome to the caller's callbacks.
 */
package com.velsano.toothbrush.ui.login

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.common.toastMessage
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Mainland China login page: phone number and SMS code, the one-tap entry, the other login methods
 * and the account region row. The login button stays disabled until PhoneLoginViewModel.canLogin.
 */
@Composable
fun LoginScreen(
    phoneLoginViewModel: PhoneLoginViewModel,
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    onLoginSuccess: () -> Unit,
    onGoogleLoginSuccess: (GoogleLoginProfile) -> Unit,
    onGoogleBindAccount: (GoogleLoginProfile, String) -> Unit,
    onFacebookLoginSuccess: (FacebookLoginProfile) -> Unit,
    onFacebookBindAccount: (FacebookLoginProfile, String) -> Unit,
    onGoEmailLogin: () -> Unit,
    onGoOneTapLogin: () -> Unit,
    onGoWeChatLogin: () -> Unit,
    onGoUserAgreement: () -> Unit,
    onGoPrivacyPolicy: () -> Unit,
    showEmailEntry: Boolean,
    selectedRegion: LoginRegion,
    onRegionSelected: (LoginRegion) -> Unit,
) {
    val viewModel = phoneLoginViewModel
    val context = LocalContext.current
    // Uses plain remember, so an open region dialog does not survive the activity being recreated.
    var showRegionDialog by remember { mutableStateOf(false) }

    // Nothing here resets loginSuccess, so onLoginSuccess runs each time the screen enters
    // composition while the flag is still true.
    LaunchedEffect(viewModel.loginSuccess) {
        if (viewModel.loginSuccess) onLoginSuccess()
    }
    LaunchedEffect(viewModel.toastMessage) {
        // clearToast runs right after the toast, setting the key back to null so the same text can
        // trigger another toast later.
        viewModel.toastMessage?.let { context.showLocalizedToast(it); viewModel.clearToast() }
    }
    LaunchedEffect(viewModel.errorMessage) {
        // Errors use the same pattern as toasts but are cleared through clearError.
        viewModel.errorMessage?.let { context.showLocalizedToast(it); viewModel.clearError() }
    }

    AppScreen(backgroundColor = backgroundGray) {
        // The paddings come after verticalScroll, so the 150dp top gap is part of the scrolled
        // content and scrolls away with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(top = 150.dp, bottom = 24.dp),
        ) {
            LoginTitle(title = localized("欢迎"))
            Spacer(Modifier.height(96.dp))
            // The row shows the region chosen by the caller. Tapping it only opens the dialog, and
            // the label changes only when the caller passes a new selectedRegion.
            LoginRegionRow(text = localized(selectedRegion.label), onClick = { showRegionDialog = true })
            Spacer(Modifier.height(9.dp))
            LoginTextFieldWithClear(
                value = viewModel.phoneNumber,
                onValueChange = viewModel::updatePhoneNumber,
                placeholder = localized("请输入手机号"),
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(22.dp))
            // The keyboard's Done key calls the same login as the button, but the button's enabled
            // = canLogin gate does not apply on this path.
            VerificationCodeField(
                value = viewModel.verificationCode,
                onValueChange = viewModel::updateVerificationCode,
                countdown = viewModel.countdown,
                canSendCode = viewModel.canSendCode,
                onSendCode = viewModel::sendVerificationCode,
                imeAction = ImeAction.Done,
                onImeAction = viewModel::login,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = localized("本机号码一键登录"),
                modifier = Modifier.clickable(onClick = onGoOneTapLogin),
                color = textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(52.dp))
            LoginButton(
                text = localized("登录"),
                onClick = viewModel::login,
                enabled = viewModel.canLogin,
                isLoading = viewModel.isLoading,
            )
            Spacer(Modifier.height(14.dp))
            // A single line of segments is built from the two agreement callbacks, so each link
            // opens its own page.
            AgreementCheckbox(
                checked = viewModel.isAgreed,
                onCheckedChange = viewModel::toggleAgreed,
                lines = listOf(appAgreementSegments(onGoUserAgreement, onGoPrivacyPolicy)),
            )
            Spacer(Modifier.height(76.dp))
            // The first seven arguments are positional and map in order, so the bind callbacks
            // land on the bind-email-required parameters. showPhone keeps its default false, so
            // this page shows no phone entry.
            SocialLoginMethods(
                googleSignInManager, facebookSignInManager, selectedRegion,
                onGoogleLoginSuccess, onGoogleBindAccount, onFacebookLoginSuccess, onFacebookBindAccount,
                showEmail = showEmailEntry, onEmailClick = onGoEmailLogin, onWeChatClick = onGoWeChatLogin,
            )
        }
    }
    if (showRegionDialog) {
        // Both the dismiss request and the cancel button only close the dialog and leave the
        // region unchanged.
        AlertDialog(
            onDismissRequest = { showRegionDialog = false },
            confirmButton = { TextButton(onClick = { showRegionDialog = false }) { Text(localized("取消")) } },
            title = { Text(localized("选择国家和地区")) },
            text = {
                Column {
                    // Regions appear in the order of LoginRegion.supported. A tap reports the
                    // region first, then closes the dialog.
                    LoginRegion.supported.forEach { region ->
                        Text(
                            text = localized(region.label),
                            color = textPrimary,
                            modifier = Modifier
                                .clickable { onRegionSelected(region); showRegionDialog = false }
                                .padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }
}

/**
 * OtherLoginMethods with Google and Facebook joined to their sign-in managers. A tap runs the
 * manager in the hosting activity, then reports the login, or the profile and the region label when
 * the backend wants an email bound first. Failures other than a cancellation are shown as a toast.
 */
@Composable
internal fun SocialLoginMethods(
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    region: LoginRegion,
    onGoogleLoginSuccess: (GoogleLoginProfile) -> Unit,
    onGoogleBindEmailRequired: (GoogleLoginProfile, String) -> Unit,
    onFacebookLoginSuccess: (FacebookLoginProfile) -> Unit,
    onFacebookBindEmailRequired: (FacebookLoginProfile, String) -> Unit,
    showEmail: Boolean = false,
    showPhone: Boolean = false,
    onEmailClick: () -> Unit = {},
    onPhoneClick: () -> Unit = {},
    onWeChatClick: () -> Unit = {},
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving the screen cancels a sign-in that is still
    // running.
    val scope = rememberCoroutineScope()
    OtherLoginMethods(
        showEmail = showEmail,
        showPhone = showPhone,
        showGoogle = true,
        showFacebook = true,
        onEmailClick = onEmailClick,
        onPhoneClick = onPhoneClick,
        onWeChatClick = onWeChatClick,
        onGoogleClick = {
            scope.launch {
                // Requires the context to be a ComponentActivity itself. The cast runs before
                // signIn, so a failed cast is not delivered to onFailure.
                googleSignInManager.signIn(context as ComponentActivity).onSuccess {
                    // Only the region label string is passed on with the profile, not the
                    // LoginRegion itself.
                    when (it) {
                        is GoogleSignInResult.LoggedIn -> onGoogleLoginSuccess(it.profile)
                        is GoogleSignInResult.NeedsEmailBinding -> onGoogleBindEmailRequired(it.profile, region.label)
                    }
                }.onFailure {
                    // shouldShowGoogleLoginFailure is false only for
                    // GoogleLoginCancelledException, so a cancellation shows no toast. Any other
                    // failure is shown with "Google 登录失败" passed in as the fallback text.
                    if (shouldShowGoogleLoginFailure(it)) context.showLocalizedToast(it.toastMessage("Google 登录失败"))
                }
            }
        },
        onFacebookClick = {
            scope.launch {
                facebookSignInManager.signIn(context as ComponentActivity).onSuccess {
                    when (it) {
                        is FacebookSignInResult.LoggedIn -> onFacebookLoginSuccess(it.profile)
                        is FacebookSignInResult.NeedsEmailBinding -> onFacebookBindEmailRequired(it.profile, region.label)
                    }
                }.onFailure {
                    // Mirrors the Google branch: a FacebookLoginCancelledException stays silent,
                    // and any other failure is shown with its own fallback text.
                    if (shouldShowFacebookLoginFailure(it)) context.showLocalizedToast(it.toastMessage("Facebook 登录失败"))
                }
            }
        },
    )
}
