/*
 * Two Compose screens for viewing and changing the account phone number. PhoneNumberScreen holds
 * no state: it shows the phone it is given and passes a tap on the change row to onChangePhone.
 * ChangePhoneScreen reads everything it draws from the PhoneEmailViewModel uiState flow and sends
 * each edit, code request and submit back to the view model. It handles the one-shot toast and
 * success flags in effects, then tells the view model to clear them. Every label passes through
 * localized before it is shown.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.login.LoginButton
import com.velsano.toothbrush.ui.login.LoginTextField
import com.velsano.toothbrush.ui.login.VerificationCodeField
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.TextPrimary

/**
 * The shown number changes only when the caller passes a new phone, since this screen keeps no
 * copy of it.
 */
@Composable
fun PhoneNumberScreen(
    phone: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onChangePhone: () -> Unit = {}
) {
    AppScreen(
        modifier = modifier,
        backgroundColor = BackgroundGray
    ) {
        MyTopBar(
            title = localized("手机号"),
            onBack = onBack
        )
        Column(
            modifier = Modifier
            .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(12.dp))
            SettingsCard {
                // This row is display-only, with no arrow and no onClick, unlike the change row
                // below it.
                SettingsRow(
                    title = localized("当前手机号"),
                    value = phone,
                    showArrow = false
                )
                SettingsRowDivider()
                SettingsRow(
                    title = localized("更换手机号"),
                    onClick = onChangePhone
                )
            }
        }
    }
}

@Composable
fun ChangePhoneScreen(
    viewModel: PhoneEmailViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onDone: () -> Unit = {}
) {
    // Each new uiState value recomposes the screen, so every field and button below reflects the
    // latest view model state.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on the message, so it runs again only when the message changes. Clearing
    // the message sets it back to null, so the same text can trigger a toast again later.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.clearToast()
        }
    }

    // Clearing the flag before calling onDone keeps a recomposition or a return to this screen
    // from firing onDone a second time for the same submit.
    LaunchedEffect(uiState.submitSuccess) {
        if (uiState.submitSuccess) {
            viewModel.consumeSubmitSuccess()
            onDone()
        }
    }

    AppScreen(
        modifier = modifier,
        backgroundColor = BackgroundGray
    ) {
        MyTopBar(
            title = localized("手机号"),
            onBack = onBack
        )
        Column(
            modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                text = localized("中国大陆（+86）"),
                color = TextPrimary,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(4.dp))
            LoginTextField(
                value = uiState.phone,
                onValueChange = remember(viewModel) { { viewModel.onPhoneChange(it) } },
                placeholder = localized("请输入手机号"),
                keyboardType = KeyboardType.Phone,
                maxLength = 11,
                inputTestTag = "changePhoneInput"
            )
            Spacer(Modifier.height(4.dp))
            VerificationCodeField(
                value = uiState.verificationCode,
                onValueChange = remember(viewModel) { { viewModel.setVerificationCode(it) } },
                countdown = uiState.countdown,
                canSendCode = uiState.canSendCode && uiState.isPhoneValid(),
                onSendCode = remember(viewModel) { { viewModel.sendVerificationCode() } }
            )
            Spacer(Modifier.height(48.dp))
            LoginButton(
                text = localized("确定"),
                onClick = remember(viewModel) { { viewModel.submitPhone() } },
                enabled = uiState.isPhoneValid() && uiState.isCodeFilled(),
                isLoading = uiState.isSubmitting
            )
        }
    }
}
