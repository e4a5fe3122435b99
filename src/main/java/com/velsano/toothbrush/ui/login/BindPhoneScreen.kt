/*
 * Renders the phone-binding form, reading every field, flag and countdown from
 * BindAccountViewModel and sending edits, code requests and the confirm tap back through its
 * methods. The screen does not get results back from those calls. It watches the view model's
 * toastMessage and bindPhoneSuccess through keyed effects instead. A toast is shown and then
 * cleared. Leaving the screen after success is left to the caller through onPhoneBound.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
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

/**
 * Phone-binding form: number, verification code and confirm button. showEmailEntry controls
 * whether the email option is offered.
 */
@Composable
fun BindPhoneScreen(
    viewModel: BindAccountViewModel,
    onBack: () -> Unit,
    onPhoneBound: () -> Unit,
    onBindEmailClick: () -> Unit = {},
    showEmailEntry: Boolean = true
) {
    val context = LocalContext.current

    // The effect reruns only when the message changes. Calling clearToast after showing it sets
    // the key back to null. That lets a later message with the same text change the key again and
    // show again. Without the clear, a repeated identical message would not trigger the effect.
    LaunchedEffect(viewModel.toastMessage) {
        viewModel.toastMessage?.let { message ->
            context.showLocalizedToast(message)
            viewModel.clearToast()
        }
    }

    // Keyed on the flag, so onPhoneBound fires when it becomes true or is already true on first
    // composition, not on every recomposition.
    LaunchedEffect(viewModel.bindPhoneSuccess) {
        if (viewModel.bindPhoneSuccess) {
            onPhoneBound()
        }
    }

    AppScreen(
        modifier = Modifier,
        backgroundColor = backgroundGray
    ) {
        LoginTopBar(onBack = onBack, title = localized("绑定账号"))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(32.dp))

            // The field edits the view model's bindPhone directly through updateBindPhone. It is
            // given a limit of 11 characters and the phone keyboard type.
            LoginTextFieldWithClear(
                value = viewModel.bindPhone,
                onValueChange = viewModel::updateBindPhone,
                placeholder = localized("请输入手机号"),
                prefix = {
                    Icon(imageVector = Icons.Default.Phone, contentDescription = null)
                },
                keyboardType = KeyboardType.Phone,
                maxLength = 11,
                inputTestTag = "bindPhoneInput"
            )

            Spacer(Modifier.height(16.dp))

            // Whether the code can be sent and the countdown shown both come from the view model,
            // so the send control's state is decided there and not in this screen.
            VerificationCodeField(
                value = viewModel.bindPhoneCode,
                onValueChange = viewModel::updateBindPhoneCode,
                countdown = viewModel.bindPhoneCountdown,
                canSendCode = viewModel.canSendBindPhoneCode,
                onSendCode = viewModel::sendBindPhoneVerificationCode
            )

            Spacer(Modifier.height(48.dp))

            // The button is enabled only when canBindPhone is true and no request is loading.
            // While isLoading is true, further taps cannot call bindPhoneAccount again.
            LoginButton(
                text = localized("确定"),
                onClick = { viewModel.bindPhoneAccount() },
                enabled = viewModel.canBindPhone && !viewModel.isLoading
            )

            Spacer(Modifier.weight(1f))

            // The email option appears only when showEmailEntry is true, which is the default.
            // Tapping it calls onBindEmailClick, which does nothing unless the caller supplies it.
            OtherBindMethods(
                showEmail = showEmailEntry,
                onEmailClick = onBindEmailClick
            )

            Spacer(Modifier.height(40.dp))
        }
    }
}
