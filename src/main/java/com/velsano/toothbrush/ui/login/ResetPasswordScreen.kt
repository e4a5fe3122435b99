/*
 * Renders a two-step password reset form whose state lives entirely in ResetPasswordViewModel. The
 * first step collects an email and a verification code, and the second collects a new password and
 * its confirmation. On each recomposition the screen reads fields, step and enablement from the
 * view model, and it sends every edit and click back through the view model's methods. Three
 * effects turn one-shot view model signals (toast, error, success) into side effects, then clear
 * or consume each one.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.textPlaceholder

@Composable
fun ResetPasswordScreen(
    viewModel: ResetPasswordViewModel,
    onNavigateBack: () -> Unit,
    onResetSuccess: () -> Unit = {}
) {
    // The context is read here in composition because the LaunchedEffect blocks below are suspend
    // lambdas, not composables, and cannot read LocalContext themselves.
    val context = LocalContext.current

    // A LaunchedEffect restarts only when its key changes, so the message is cleared after showing
    // it. Without the clear, posting the same text a second time would not retrigger the toast.
    LaunchedEffect(viewModel.toastMessage) {
        viewModel.toastMessage?.let { message ->
            context.showLocalizedToast(message)
            viewModel.clearToast()
        }
    }

    // Errors use their own effect and key, so a toast and an error set at the same time each get
    // shown.
    LaunchedEffect(viewModel.errorMessage) {
        viewModel.errorMessage?.let { message ->
            context.showLocalizedToast(message)
            viewModel.clearError()
        }
    }

    // This effect runs on first composition and on every change of the flag, including when it
    // drops back. The if check keeps those runs from calling onResetSuccess unless the flag is
    // true, and consuming it first keeps a later restart from repeating the callback.
    LaunchedEffect(viewModel.submitSuccess) {
        if (viewModel.submitSuccess) {
            viewModel.consumeSubmitSuccess()
            onResetSuccess()
        }
    }

    AppScreen(Modifier, backgroundGray) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(27.dp))
                // Back goes to the view model first. Only when goBackStep returns false does the
                // screen itself leave through onNavigateBack.
                LoginBackCircleButton(
                    onBack = {
                        if (!viewModel.goBackStep()) {
                            onNavigateBack()
                        }
                    }
                )

                Spacer(modifier = Modifier.height(51.dp))
                LoginTitle(
                    title = localized("重置密码"),
                    modifier = Modifier.padding(start = 2.dp)
                )

                Spacer(modifier = Modifier.height(20.dp))
                // The subtitle follows the step: VERIFY_EMAIL gets the email prompt, and every
                // other step gets the new-password prompt.
                LoginSubtitle(
                    text = localized(
                        if (viewModel.step == ResetPasswordStep.VERIFY_EMAIL) "请验证您的邮箱" else "设置新密码"
                    ),
                    modifier = Modifier.padding(start = 2.dp)
                )

                Spacer(modifier = Modifier.height(77.dp))

                // Only VERIFY_EMAIL shows the email fields. Any other step value falls into the
                // password branch below.
                if (viewModel.step == ResetPasswordStep.VERIFY_EMAIL) {
                    LoginTextFieldWithClear(
                        value = viewModel.email,
                        onValueChange = viewModel::updateEmail,
                        placeholder = localized("请输入邮箱"),
                        keyboardType = KeyboardType.Email
                    )

                    Spacer(modifier = Modifier.height(20.dp))
                    // The view model decides when the send action is available through countdown
                    // and canSendCode. Both colors are the same placeholder tint, so the action
                    // looks alike in either state.
                    VerificationCodeField(
                        value = viewModel.code,
                        onValueChange = viewModel::updateCode,
                        countdown = viewModel.countdown,
                        canSendCode = viewModel.canSendCode,
                        onSendCode = viewModel::sendVerificationCode,
                        actionFontSize = 12,
                        activeColor = textPlaceholder,
                        inactiveColor = textPlaceholder
                    )

                    Spacer(modifier = Modifier.height(121.dp))
                    // Next is enabled only while canContinue is true. The form shown afterwards
                    // depends only on viewModel.step.
                    LoginButton(
                        text = localized("下一步"),
                        onClick = { viewModel.goToNextStep() },
                        enabled = viewModel.canContinue,
                        height = 51.dp
                    )
                } else {
                    // The clear button calls updateNewPassword with an empty string, the same path
                    // as typing, so the view model sees a cleared field as an ordinary edit.
                    // passwordVisible is fixed to false, so the text always stays masked.
                    LoginTextField(
                        value = viewModel.newPassword,
                        onValueChange = viewModel::updateNewPassword,
                        placeholder = localized("请输入新密码"),
                        suffix = {
                            ClearSuffixButton(
                                visible = viewModel.newPassword.isNotEmpty(),
                                onClear = { viewModel.updateNewPassword("") }
                            )
                        },
                        keyboardType = KeyboardType.Password,
                        isPassword = true, passwordVisible = false
                    )

                    Spacer(modifier = Modifier.height(20.dp))
                    LoginTextField(
                        value = viewModel.confirmPassword,
                        onValueChange = viewModel::updateConfirmPassword,
                        placeholder = localized("请确认新密码"),
                        suffix = {
                            ClearSuffixButton(
                                visible = viewModel.confirmPassword.isNotEmpty(),
                                onClear = { viewModel.updateConfirmPassword("") }
                            )
                        },
                        keyboardType = KeyboardType.Password,
                        isPassword = true, passwordVisible = false
                    )

                    Spacer(modifier = Modifier.height(121.dp))
                    // isLoading is passed to the button while resetPassword is working. Enablement
                    // still comes only from canConfirm.
                    LoginButton(
                        text = localized("确定"),
                        onClick = { viewModel.resetPassword() },
                        enabled = viewModel.canConfirm,
                        isLoading = viewModel.isLoading,
                        height = 51.dp
                    )
                }
            }
        }
    }
}

@Composable
private fun ClearSuffixButton(visible: Boolean, onClear: () -> Unit) {
    // Returning before IconButton emits nothing, so an empty field shows no clear icon in its
    // suffix.
    if (!visible) return

    IconButton(
        onClick = onClear,
        modifier = Modifier.size(24.dp)
    ) {
        // contentDescription is null, so accessibility services get no label for the clear icon.
        Icon(
            imageVector = Icons.Default.Cancel,
            contentDescription = null,
            tint = textPlaceholder
        )
    }
}
