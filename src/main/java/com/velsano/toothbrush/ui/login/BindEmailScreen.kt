/*
 * Draws an email registration flow and a third-party bind-email form, both driven by the state of
 * one BindAccountViewModel. Every edit and button press is forwarded to that view model, and the
 * composables re-read its properties to redraw. The top-level function first starts two effects,
 * one for toasts and one for success. It then either hands off to the bind form or draws one of
 * two registration steps, chosen by emailRegisterStep. Both paths read and write the same
 * bindEmail, bindEmailCode and bindEmailCountdown state, so a value entered in one path is the one
 * the other path shows.
 */
package com.velsano.toothbrush.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.textPlaceholder

/**
 * Email bind/register page: the email registration flow, or the third-party
 * bind-email form when [isBindingMode] is set.
 */
@Composable
fun BindEmailScreen(
    viewModel: BindAccountViewModel,
    onBack: () -> Unit,
    onLoggedIn: () -> Unit,
    isBindingMode: Boolean = false,
    onUserAgreement: () -> Unit = {},
    onPrivacyPolicy: () -> Unit = {}
) {
    // The context is captured here during composition because the suspend effect body below cannot
    // read LocalContext itself.
    val context = LocalContext.current

    // The effect restarts whenever toastMessage changes, so each new value is handled once. A null
    // value shows nothing, and clearToast is called only after a toast has been shown.
    LaunchedEffect(viewModel.toastMessage) {
        viewModel.toastMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.clearToast()
        }
    }

    // Either flag turning true calls onLoggedIn. The effect reruns only when one of the two
    // keys changes, so recomposing while a flag stays true does not call it again.
    LaunchedEffect(viewModel.registerSuccess, viewModel.thirdPartyBindEmailSuccess) {
        if (viewModel.registerSuccess || viewModel.thirdPartyBindEmailSuccess) {
            onLoggedIn()
        }
    }

    // Both effects above are declared before this early return, so toasts and the success callback
    // also work in binding mode. The BackHandler below is never registered in binding mode, so
    // system back is not intercepted there.
    if (isBindingMode) {
        ThirdPartyBindEmailContent(viewModel, onBack)
        return
    }

    // Back on the password step steps back to the email step; on the email step it leaves as usual.
    BackHandler(enabled = viewModel.emailRegisterStep == EmailRegisterStep.SET_PASSWORD) {
        viewModel.backFromEmailRegisterPassword()
    }

    AppScreen(modifier = Modifier, backgroundColor = backgroundGray) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 17.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(126.dp))
                // VERIFY_EMAIL shows the email and code form. Every other step falls into the else
                // branch, the password form. This composable never changes the step; it only
                // redraws when emailRegisterStep changes.
                when (viewModel.emailRegisterStep) {
                    EmailRegisterStep.VERIFY_EMAIL -> {
                        LoginTitle(localized("欢迎"))
                        Spacer(modifier = Modifier.height(96.dp))
                        // The field shows viewModel.bindEmail, not local state, so typed text
                        // appears only once updateBindEmail has stored it.
                        LoginTextFieldWithClear(
                            value = viewModel.bindEmail,
                            onValueChange = { viewModel.updateBindEmail(it) },
                            placeholder = localized("请输入邮箱"),
                            keyboardType = KeyboardType.Email
                        )
                        Spacer(modifier = Modifier.height(22.dp))
                        // The countdown and the send permission both come from the view model.
                        // This field only renders them and calls sendBindEmailVerificationCode
                        // when asked.
                        VerificationCodeField(
                            value = viewModel.bindEmailCode,
                            onValueChange = { viewModel.updateBindEmailCode(it) },
                            countdown = viewModel.bindEmailCountdown,
                            canSendCode = viewModel.canSendBindEmailCode,
                            onSendCode = { viewModel.sendBindEmailVerificationCode() }
                        )
                        Spacer(modifier = Modifier.height(57.dp))
                        // canContinueBindEmail gates the button. Any move to the password step
                        // shows up here only through a change of emailRegisterStep.
                        LoginButton(
                            text = localized("下一步"),
                            onClick = { viewModel.continueBindEmailStep() },
                            enabled = viewModel.canContinueBindEmail
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        // lines holds a single entry, built from the two link callbacks. Both
                        // callbacks default to no-ops, so the links do nothing unless the caller
                        // supplies them.
                        AgreementCheckbox(
                            checked = viewModel.isEmailRegisterAgreed,
                            onCheckedChange = { viewModel.toggleEmailRegisterAgreement() },
                            lines = listOf(
                                appAgreementSegments(
                                    onUserAgreement,
                                    onPrivacyPolicy
                                )
                            )
                        )
                        // The weighted spacer takes up all leftover height, which keeps the
                        // content above packed at the top.
                        Spacer(modifier = Modifier.weight(1f))
                    }

                    else -> {
                        Text(
                            text = localized("正在注册账号"),
                            color = Color.Black,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        )
                        Spacer(modifier = Modifier.height(15.dp))
                        // When bindEmail is empty, the fixed literal is shown in its place.
                        Text(
                            text = viewModel.bindEmail.ifEmpty { "123456@126.com" },
                            color = Color(0xFF6C6C6C),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        )
                        Spacer(modifier = Modifier.height(124.dp))
                        // passwordVisible is fixed to false, so both password fields are always
                        // masked and the screen has no reveal toggle.
                        LoginTextField(
                            value = viewModel.bindEmailPassword,
                            onValueChange = { viewModel.updateBindEmailPassword(it) },
                            placeholder = localized("请输入密码"),
                            keyboardType = KeyboardType.Password,
                            isPassword = true, passwordVisible = false,
                            suffix = {
                                PasswordClearButton(
                                    visible = viewModel.bindEmailPassword.isNotEmpty(),
                                    onClear = { viewModel.updateBindEmailPassword("") }
                                )
                            }
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                        LoginTextField(
                            value = viewModel.bindEmailConfirmPassword,
                            onValueChange = { viewModel.updateBindEmailConfirmPassword(it) },
                            placeholder = localized("请再次输入密码"),
                            keyboardType = KeyboardType.Password,
                            isPassword = true, passwordVisible = false,
                            suffix = {
                                PasswordClearButton(
                                    visible = viewModel.bindEmailConfirmPassword.isNotEmpty(),
                                    onClear = { viewModel.updateBindEmailConfirmPassword("") }
                                )
                            }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = localized("密码长度6-12位，至少包含字母、数字和符号中的两种"),
                            color = textPlaceholder,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        )
                        Spacer(modifier = Modifier.height(57.dp))
                        // The button is disabled while isLoading is true. Repeated taps during
                        // that state therefore cannot call bindEmailAccount again.
                        LoginButton(
                            text = localized("确定"),
                            onClick = { viewModel.bindEmailAccount() },
                            enabled = viewModel.canBindEmail && !viewModel.isLoading
                        )
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Renders the bind-email form used in binding mode. It draws its own gray background and
 * navigation-bar padding instead of using AppScreen. The form has no submit button: the only path
 * to submitThirdPartyBindEmail is the keyboard Done action on the code field. The clickable text
 * at the top calls onClose, which receives the screen's onBack.
 */
@Composable
private fun ThirdPartyBindEmailContent(
    viewModel: BindAccountViewModel,
    onClose: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundGray),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 18.dp, top = 74.dp, end = 18.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = localized("关闭"),
                modifier = Modifier.clickable(onClick = onClose),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(66.dp))
            LoginTitle(localized("绑定账号"))
            Spacer(modifier = Modifier.height(96.dp))
            // The region is shown as read-only text taken from thirdPartyBindRegion; this form
            // never edits it.
            LoginRegionRow(
                text = viewModel.thirdPartyBindRegion,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(11.dp))
            // This form writes the same bindEmail that the registration path uses.
            LoginTextFieldWithClear(
                value = viewModel.bindEmail,
                onValueChange = { viewModel.updateBindEmail(it) },
                placeholder = localized("请输入邮箱账号"),
                keyboardType = KeyboardType.Email
            )
            Spacer(modifier = Modifier.height(22.dp))
            // This field uses the third-party send flag and send call, not the registration ones,
            // while still sharing bindEmailCode and bindEmailCountdown. Its inactive and active
            // colors are passed in explicitly here. ImeAction.Done together with onImeAction is
            // what submits the form.
            VerificationCodeField(
                value = viewModel.bindEmailCode,
                onValueChange = { viewModel.updateBindEmailCode(it) },
                countdown = viewModel.bindEmailCountdown,
                canSendCode = viewModel.canSendThirdPartyBindEmailCode,
                onSendCode = { viewModel.sendThirdPartyBindEmailVerificationCode() },
                placeholder = "",
                inactiveColor = linkAccent,
                activeColor = textPlaceholder,
                imeAction = ImeAction.Done,
                onImeAction = { viewModel.submitThirdPartyBindEmail() }
            )
        }
    }
}

/**
 * Emits nothing when visible is false, which leaves the text field's suffix slot empty.
 * contentDescription is null, so the icon has no spoken label.
 */
@Composable
private fun PasswordClearButton(visible: Boolean, onClear: () -> Unit) {
    if (!visible) return
    // The button is sized to 24dp so it fits inside the text field's suffix slot.
    IconButton(onClick = onClear, modifier = Modifier.size(24.dp)) {
        Icon(imageVector = Icons.Filled.Clear, contentDescription = null)
    }
}
