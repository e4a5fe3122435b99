/*
 * Two screens for binding or changing an email, both driven by a PhoneEmailViewModel whose uiState
 * flow they collect. Each screen watches the state for a toast message and a submit-success flag,
 * reacts to it, and then tells the view model to clear that value. EmailBindScreen shows the
 * change form directly. EmailBoundScreen first shows an overview card and switches to the same
 * form through a local isEditingEmail flag, calling reset() on the view model whenever the form is
 * opened or left. The form and its fields hold no state of their own: every value and enabled flag
 * is read from the state, and every edit goes back through view-model callbacks.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.login.LoginButton
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * Screen for binding an email when none is bound yet. After a successful submit it calls
 * onBindSuccess, which does nothing by default, so a caller that passes nothing stays on the
 * screen.
 */
@Composable
fun EmailBindScreen(
    phoneEmailViewModel: PhoneEmailViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    onBindSuccess: () -> Unit = {}
) {
    // Each emission of uiState recomposes this screen. Derived flags such as isEmailValid() and
    // isCodeFilled() are not stored; they are recomputed from the state each time the form
    // arguments are built.
    val state by phoneEmailViewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on the message itself, so it restarts only when that value changes.
    // Calling clearToast() after showing the toast lets a later message with the same text change
    // the key again and be shown.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            context.showLocalizedToast(message)
            phoneEmailViewModel.clearToast()
        }
    }

    // The flag is consumed before onBindSuccess() runs. If it stayed true, a screen that re-enters
    // composition would restart this effect and fire onBindSuccess() a second time.
    LaunchedEffect(state.submitSuccess) {
        if (state.submitSuccess) {
            phoneEmailViewModel.consumeSubmitSuccess()
            onBindSuccess()
        }
    }

    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        MyTopBar(title = localized("邮箱"), onBack = onNavigateBack)

        // The send-code control needs both the view model's canSendCode flag and a valid email.
        // Submit needs a valid email and a filled code. isSubmitting only drives the button's
        // loading state. Each callback is wrapped in remember keyed on the view model, so
        // recomposing this screen hands the form the same function instances instead of new bound
        // references.
        EmailChangeForm(
            email = state.email,
            verificationCode = state.verificationCode,
            countdown = state.countdown,
            canSendCode = state.canSendCode && state.isEmailValid(),
            submitEnabled = state.isEmailValid() && state.isCodeFilled(),
            isSubmitting = state.isSubmitting,
            onEmailChange = remember(phoneEmailViewModel) { phoneEmailViewModel::setEmail },
            onCodeChange = remember(phoneEmailViewModel) { phoneEmailViewModel::setVerificationCode },
            onSendCode = remember(phoneEmailViewModel) { phoneEmailViewModel::sendVerificationCode },
            onSubmit = remember(phoneEmailViewModel) { phoneEmailViewModel::submitEmailChange }
        )
    }
}

/**
 * Screen for an account that already has an email. The email parameter is shown as passed and is
 * not read from the view model state. The screen toggles between the overview card and the change
 * form, and calls onBindNewEmail after a successful submit.
 */
@Composable
fun EmailBoundScreen(
    email: String,
    phoneEmailViewModel: PhoneEmailViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    onBindNewEmail: () -> Unit = {}
) {
    val state by phoneEmailViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Editing mode lives only in this composable, not in the view model. It decides two things:
    // whether the form or the overview is shown, and what the top-bar back action does. It starts
    // as false again if the screen leaves composition.
    var isEditingEmail by remember { mutableStateOf(false) }

    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            context.showLocalizedToast(message)
            phoneEmailViewModel.clearToast()
        }
    }

    // Same consume-then-callback order as the bind screen. Here the success callback is
    // onBindNewEmail, and isEditingEmail is left unchanged.
    LaunchedEffect(state.submitSuccess) {
        if (state.submitSuccess) {
            phoneEmailViewModel.consumeSubmitSuccess()
            onBindNewEmail()
        }
    }

    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        MyTopBar(
            title = localized("邮箱"),
            onBack = {
                // While editing, back returns to the overview instead of leaving the screen
                if (isEditingEmail) {
                    isEditingEmail = false
                    // Leaving the form goes through reset() as well, like entering it, so the form
                    // starts from reset state each time it opens.
                    phoneEmailViewModel.reset()
                } else {
                    onNavigateBack()
                }
            }
        )

        if (isEditingEmail) {
            EmailChangeForm(
                email = state.email,
                verificationCode = state.verificationCode,
                countdown = state.countdown,
                canSendCode = state.canSendCode && state.isEmailValid(),
                submitEnabled = state.isEmailValid() && state.isCodeFilled(),
                isSubmitting = state.isSubmitting,
                onEmailChange = remember(phoneEmailViewModel) { phoneEmailViewModel::setEmail },
                onCodeChange = remember(phoneEmailViewModel) { phoneEmailViewModel::setVerificationCode },
                onSendCode = remember(phoneEmailViewModel) { phoneEmailViewModel::sendVerificationCode },
                onSubmit = remember(phoneEmailViewModel) { phoneEmailViewModel::submitEmailChange }
            )
        } else {
            // Opening the form sets the flag and then calls reset(). The form therefore starts
            // from whatever reset() leaves in the state rather than from values typed in an
            // earlier attempt.
            EmailOverviewCard(
                currentEmail = email,
                onChangeEmailClick = {
                    isEditingEmail = true
                    phoneEmailViewModel.reset()
                }
            )
        }
    }
}

/**
 * Fixed-height card holding two rows. The height adds up exactly: 20dp top padding + 40dp row +
 * 20dp spacing + 40dp row + 20dp bottom padding = 140dp. Changing a row height, the spacing or the
 * padding without changing the card height will clip or pad the rows.
 */
@Composable
private fun EmailOverviewCard(
    currentEmail: String,
    onChangeEmailClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 11.dp)
    ) {
        Spacer(modifier = Modifier.height(22.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(24.dp),
                    ambientColor = Color(0x05000000),
                    spotColor = Color(0x05000000)
                )
                .clip(RoundedCornerShape(24.dp))
                .background(surfaceWhite)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            EmailOverviewRow(
                label = localized("当前邮箱"),
                value = currentEmail
            )
            EmailOverviewRow(
                label = localized("更换邮箱"),
                showArrow = true,
                onClick = onChangeEmailClick
            )
        }
    }
}

/**
 * A row with a label that takes all remaining width. An optional value text and an optional arrow
 * sit at the end of the row. Both default to hidden: the value is an empty string and showArrow is
 * false.
 */
@Composable
private fun EmailOverviewRow(
    label: String,
    value: String = "",
    showArrow: Boolean = false,
    onClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .then(if (showArrow) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF0A0A0A),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp
        )
        // An empty value, including an empty currentEmail, hides the value text completely,
        // leaving just the label.
        if (value.isNotEmpty()) {
            Text(
                text = value,
                color = textHint,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
        }
        if (showArrow) {
            Icon(
                painter = painterResource(R.drawable.ic_my_row_arrow_figma),
                contentDescription = null,
                modifier = Modifier.size(width = 8.dp, height = 14.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * Stateless form: it renders the given values and forwards every edit, tap and submit to the
 * callbacks. The spacers fix its vertical layout: 76dp above the email field, 27dp between the two
 * fields and 140dp above the confirm button.
 */
@Composable
private fun EmailChangeForm(
    email: String,
    verificationCode: String,
    countdown: Int,
    canSendCode: Boolean,
    submitEnabled: Boolean,
    isSubmitting: Boolean,
    onEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
    ) {
        Spacer(modifier = Modifier.height(76.dp))

        EmailUnderlineTextField(
            value = email,
            onValueChange = onEmailChange,
            placeholder = localized("请输入邮箱"),
            keyboardType = KeyboardType.Email,
            showClear = true
        )

        Spacer(modifier = Modifier.height(27.dp))

        // While countdown is above zero, the control shows the seconds left (42 shows as "42s");
        // otherwise it shows the localized label. Whether the control can be tapped, and its
        // color, depend only on canSendCode, never on countdown directly.
        EmailUnderlineTextField(
            value = verificationCode,
            onValueChange = onCodeChange,
            placeholder = localized("请输入验证码"),
            keyboardType = KeyboardType.Number,
            trailing = {
                val codeButtonText = if (countdown > 0) "${countdown}s" else localized("获取验证码")
                val codeButtonColor = if (canSendCode) linkAccent else textPlaceholder
                Text(
                    text = codeButtonText,
                    modifier = Modifier.clickable(enabled = canSendCode, onClick = onSendCode),
                    color = codeButtonColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
        )

        Spacer(modifier = Modifier.height(140.dp))

        // The button is enabled only when submitEnabled is true. isLoading only passes
        // isSubmitting through to LoginButton.
        LoginButton(
            text = localized("确定"),
            enabled = submitEnabled,
            isLoading = isSubmitting,
            onClick = onSubmit
        )
    }
}

/**
 * Single-line text field with a placeholder, an optional clear button, an optional trailing slot
 * and a 1dp underline. The text area takes weight(1f), so the clear icon (24dp) and the trailing
 * area (8dp spacer plus an 84dp box) keep fixed widths and the input shrinks instead.
 */
@Composable
private fun EmailUnderlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    showClear: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Default
                ),
                singleLine = true,
                cursorBrush = SolidColor(textPrimary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn in the same Box as the inner text field,
                        // beneath it, and only while the value is empty. It disappears as soon as
                        // the first character is entered.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = textPlaceholder,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 20.sp
                            )
                        }
                        innerTextField()
                    }
                }
            )

            // The clear button appears only when showClear is set and there is text. The clear
            // action is remembered per onValueChange and passes an empty string to it. This goes
            // through the same callback as typing, so for the email field it ends up in
            // setEmail("").
            if (showClear && value.isNotEmpty()) {
                val clearValue = remember(onValueChange) { { onValueChange("") } }
                IconButton(
                    onClick = clearValue,
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = textPlaceholder,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }

            // Trailing content sits in a fixed 84dp box aligned to the end. Switching the
            // send-code text between its label and a countdown such as "42s" therefore never
            // changes the width left for the input.
            if (trailing != null) {
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier = Modifier.width(84.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    trailing()
                }
            }
        }

        // The underline sits outside the 32dp row, so it spans the full width beneath the input,
        // the clear button and the trailing content.
        HorizontalDivider(
            thickness = 1.dp,
            color = Color(0xFF9D9D9D)
        )
    }
}
