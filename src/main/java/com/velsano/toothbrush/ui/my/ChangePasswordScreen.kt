/*
 * Renders a two-step password change flow driven by ChangePasswordViewModel's uiState. The screen
 * collects that state, chooses the identity-verification step or the new-password step from
 * uiState.step, and sends every field edit and button tap back to view-model methods. Toasts,
 * errors and submit success are handled in LaunchedEffect blocks and then cleared through the view
 * model, so each value acts once. A back tap first asks the view model to step back and leaves the
 * screen only when it declines. Both steps build their inputs from one shared underline text field
 * and a password visibility toggle.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.login.LoginButton
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

@Composable
fun ChangePasswordScreen(
    viewModel: ChangePasswordViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onDone: () -> Unit = {}
) {
    // Collecting as state recomposes the screen on every new uiState, and all rendering below
    // reads this snapshot rather than the view model.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on the message text, so it restarts only when that text changes.
    // Clearing it afterwards sets the key back to null, so the same text sent again later still
    // counts as a change and shows a second toast.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.clearToast()
        }
    }

    // Errors follow the same show-then-clear pattern as toasts but use their own field, so a toast
    // and an error that arrive together are both shown.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.clearError()
        }
    }

    // The flag is consumed before onDone runs, so if onDone navigates or recomposes, the
    // same success cannot fire it a second time.
    LaunchedEffect(uiState.submitSuccess) {
        if (uiState.submitSuccess) {
            viewModel.consumeSubmitSuccess()
            onDone()
        }
    }

    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        MyTopBar(
            title = localized("修改密码"),
            onBack = {
                if (!viewModel.goBackStep()) {
                    // The back tap reaches onBack only when goBackStep returns false. When it
                    // returns true the screen stays, showing whatever step uiState then holds.
                    onBack()
                }
            }
        )

        // Each step gets only the slice of uiState it draws, plus view-model method references as
        // callbacks, so the step composables keep no state of their own.
        when (uiState.step) {
            ChangePasswordStep.VERIFY_IDENTITY -> ChangePasswordIdentityStep(
                userKey = uiState.userKey,
                verificationCode = uiState.identityCode,
                countdown = uiState.countdown,
                canSendCode = uiState.canSendCode,
                canContinue = uiState.canContinue,
                isVerifying = uiState.isVerifying,
                onCodeChange = viewModel::updateVerificationCode,
                onSendCode = viewModel::sendVerificationCode,
                onNext = viewModel::continueToNewPassword
            )
            // canSubmit is recomputed from uiState.isValid() on every recomposition. This file
            // does not check the rule given in the hint text, so the submit button's enabled state
            // depends only on isValid().
            ChangePasswordStep.SET_NEW_PASSWORD -> ChangePasswordNewPasswordStep(
                newPassword = uiState.newPassword,
                confirmPassword = uiState.confirmPassword,
                newPasswordVisible = uiState.newPasswordVisible,
                confirmPasswordVisible = uiState.confirmPasswordVisible,
                canSubmit = uiState.isValid(),
                isSubmitting = uiState.isSubmitting,
                onNewPasswordChange = viewModel::updateNewPassword,
                onConfirmPasswordChange = viewModel::updateConfirmPassword,
                onToggleNewPassword = viewModel::toggleNewPasswordVisibility,
                onToggleConfirmPassword = viewModel::toggleConfirmPasswordVisibility,
                onSubmit = viewModel::submitChangePassword
            )
        }
    }
}

/**
 * A stateless first step with three parts: the account key, shown but not editable, a code input,
 * and a send-code label that also shows the countdown.
 */
@Composable
private fun ChangePasswordIdentityStep(
    userKey: String,
    verificationCode: String,
    countdown: Int,
    canSendCode: Boolean,
    canContinue: Boolean,
    isVerifying: Boolean,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onNext: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(47.dp))
        Text(
            text = localized("为确认身份，我们需验证您的安全账号"),
            modifier = Modifier.padding(horizontal = 6.dp),
            color = textHint,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp
        )

        Spacer(Modifier.height(39.dp))
        // readOnly together with a change handler that ignores input keeps the account key from
        // being edited, and readOnly also draws its text in the placeholder color. The empty
        // placeholder means no hint is drawn when the key is empty.
        ChangePasswordUnderlineTextField(
            value = userKey,
            onValueChange = {},
            placeholder = "",
            keyboardType = KeyboardType.Email,
            readOnly = true
        )

        Spacer(Modifier.height(26.dp))
        // While countdown is above zero the label shows the seconds left, for example 45 gives
        // "45s". Its clickability and color depend only on canSendCode, not on countdown, so the
        // label can be tapped during a countdown whenever canSendCode is true.
        ChangePasswordUnderlineTextField(
            value = verificationCode,
            onValueChange = onCodeChange,
            placeholder = localized("请输入验证码"),
            keyboardType = KeyboardType.Number,
            textFontSize = 14,
            trailing = {
                val label = if (countdown > 0) "${countdown}s" else localized("获取验证码")
                val labelColor = if (canSendCode) linkAccent else textPlaceholder
                Text(
                    text = label,
                    modifier = Modifier.clickable(enabled = canSendCode, onClick = onSendCode),
                    color = labelColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
        )

        Spacer(Modifier.height(121.dp))
        // enabled follows canContinue and the loading state follows isVerifying. A tap calls
        // continueToNewPassword on the view model.
        LoginButton(
            text = localized("下一步"),
            onClick = onNext,
            enabled = canContinue,
            isLoading = isVerifying
        )
    }
}

/**
 * The second step has two password fields, each with its own visibility toggle, and a submit
 * button that follows uiState.isValid().
 */
@Composable
private fun ChangePasswordNewPasswordStep(
    newPassword: String,
    confirmPassword: String,
    newPasswordVisible: Boolean,
    confirmPasswordVisible: Boolean,
    canSubmit: Boolean,
    isSubmitting: Boolean,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onToggleNewPassword: () -> Unit,
    onToggleConfirmPassword: () -> Unit,
    onSubmit: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(76.dp))
        // Each field passes its own visibility flag both to the text masking and to its toggle
        // icon, so the icon always matches how that field is drawn.
        ChangePasswordUnderlineTextField(
            value = newPassword,
            onValueChange = onNewPasswordChange,
            placeholder = localized("请输入新密码"),
            keyboardType = KeyboardType.Password,
            isPassword = true,
            passwordVisible = newPasswordVisible,
            trailing = { PasswordToggleIcon(newPasswordVisible, onToggleNewPassword) }
        )

        Spacer(Modifier.height(27.dp))
        ChangePasswordUnderlineTextField(
            value = confirmPassword,
            onValueChange = onConfirmPasswordChange,
            placeholder = localized("请再次输入新密码"),
            keyboardType = KeyboardType.Password,
            isPassword = true,
            passwordVisible = confirmPasswordVisible,
            trailing = { PasswordToggleIcon(confirmPasswordVisible, onToggleConfirmPassword) }
        )

        Spacer(Modifier.height(8.dp))
        // This hint text is fixed and is shown whatever the fields contain. No per-field error is
        // drawn here.
        Text(
            text = localized("密码长度6-12位，至少包含字母、数字和符号中的两种"),
            modifier = Modifier.padding(start = 1.dp),
            color = textPlaceholder,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp
        )

        Spacer(Modifier.height(89.dp))
        LoginButton(
            text = localized("确定"),
            onClick = onSubmit,
            enabled = canSubmit,
            isLoading = isSubmitting
        )
    }
}

/**
 * A shared single-line input: the text sits above a 1 dp divider, with an optional fixed-width
 * slot on the right.
 */
@Composable
private fun ChangePasswordUnderlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    isPassword: Boolean = false,
    passwordVisible: Boolean = true,
    textFontSize: Int = 16,
    trailing: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the text field all the row width left after the trailing slot. Long
            // single-line input then scrolls inside the field instead of pushing the slot out of
            // the row.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                readOnly = readOnly,
                textStyle = TextStyle(
                    color = if (readOnly) textPlaceholder else textPrimary,
                    fontSize = textFontSize.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Default
                ),
                singleLine = true,
                visualTransformation = if (isPassword && !passwordVisible) {
                    // Masking applies only when isPassword is true and passwordVisible is false.
                    // Because passwordVisible defaults to true, a field that isn't a password is
                    // never masked, even when it leaves the flag unset.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(textPrimary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder overlays the inner field in the same Box and disappears
                        // once value has any character. An empty placeholder string draws nothing,
                        // as with the read-only account field.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(
                                text = placeholder,
                                color = textPlaceholder,
                                fontSize = textFontSize.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 20.sp
                            )
                        }
                        // BasicTextField's decoration box has to call innerTextField, or no text
                        // or cursor is drawn. It is called after the placeholder, so it is drawn
                        // on top of it.
                        innerTextField()
                    }
                }
            )

            // The 8 dp gap and the 82 dp box are added only when a trailing slot is given, so
            // fields without one use the whole row. Because the box has a fixed width, the code
            // label and the eye icon both line up at the right edge.
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier.width(82.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    trailing()
                }
            }
        }

        HorizontalDivider(thickness = 1.dp, color = Color(0xFF9D9D9D))
    }
}

@Composable
private fun PasswordToggleIcon(
    visible: Boolean,
    onToggle: () -> Unit
) {
    // Tapping calls onToggle only. The icon and its description are chosen from the visible value
    // passed in, so they update only after the caller's state flips.
    IconButton(
        onClick = onToggle,
        modifier = Modifier.size(24.dp)
    ) {
        // ic_visibility is shown while the text is visible, and the other drawable is shown while
        // it is masked.
        val eyePainter = painterResource(
            if (visible) R.drawable.ic_visibility else R.drawable.ic_password_visibility_off_figma
        )
        // tint Unspecified keeps the drawable's own colors. The content description names what a
        // tap does: hide the password when it is visible, show it when it is masked.
        Icon(
            painter = eyePainter,
            contentDescription = localized(if (visible) "隐藏密码" else "显示密码"),
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}
