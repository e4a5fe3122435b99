/*
 * Renders a one-tap phone login screen that reads its state from PhoneLoginViewModel and reports
 * outcomes through callbacks. The screen keeps no state of its own: the agreement flag, loading
 * flag, success flag and pending messages all live on the view model and are read during
 * composition. Three effects watch the view model: one hands control to onLoggedIn, and two show
 * toasts and then clear them. The agreement checkbox and the login button share the isAgreed flag,
 * so the user must toggle the agreement before the button can fire login().
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.linkAccent
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary

/**
 * Shows the masked number with a one-tap login button that stays disabled until the agreement is
 * checked; navigation out happens only through onLoggedIn.
 */
@Composable
fun OneTapLoginScreen(
    viewModel: PhoneLoginViewModel,
    maskedPhoneNumber: String = "123****1234",
    onBack: () -> Unit,
    onLoggedIn: () -> Unit,
    onEmailLogin: () -> Unit = {},
    onUserAgreement: () -> Unit = {},
    onPrivacyPolicy: () -> Unit = {},
    showEmailEntry: Boolean = true
) {
    // Read during composition so the effects can show toasts with this context.
    val context = LocalContext.current

    // Keyed on the flag, so the effect reruns each time it changes and calls onLoggedIn only
    // when it becomes true, including when it is already true at first composition.
    LaunchedEffect(viewModel.loginSuccess) {
        if (viewModel.loginSuccess) {
            onLoggedIn()
        }
    }

    // The effect reruns only when the message value changes. A null message does nothing, and a
    // non-null one is shown once before clearToast is called.
    LaunchedEffect(viewModel.toastMessage) {
        viewModel.toastMessage?.let {
            context.showLocalizedToast(it)
            viewModel.clearToast()
        }
    }
    // This follows the same show-then-clear pattern for errors, calling clearError after the
    // toast.
    LaunchedEffect(viewModel.errorMessage) {
        viewModel.errorMessage?.let { context.showLocalizedToast(it); viewModel.clearError() }
    }

    // AppScreen supplies the gray background, and the Box fills it so the Column can span the
    // whole screen.
    AppScreen(modifier = Modifier, backgroundColor = backgroundGray) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Everything is stacked from the top with fixed spacers, so each element's vertical
            // position depends on the heights of all the spacers above it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This gap sits below the Column's 24dp top padding, so the back button starts
                // 51dp from the top of the content area.
                Spacer(modifier = Modifier.height(27.dp))

                LoginBackCircleButton(onBack = onBack)
                Spacer(modifier = Modifier.height(51.dp))

                LoginTitle(
                    title = "欢迎".localized(),
                    modifier = Modifier.padding(start = 2.dp)
                )

                Spacer(modifier = Modifier.height(111.dp))

                // The start padding adds to the Column's 16dp horizontal padding, placing the
                // number 110dp from the left edge.
                Text(
                    text = maskedPhoneNumber,
                    modifier = Modifier.padding(start = 94.dp),
                    color = textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )

                Spacer(modifier = Modifier.height(143.dp))

                // The enabled state follows isAgreed alone; isLoading is passed to the button
                // separately.
                LoginButton(
                    text = "本机号码一键登录".localized(),
                    isLoading = viewModel.isLoading,
                    enabled = viewModel.isAgreed,
                    onClick = remember(viewModel) {
                        {
                            // Fills in fixed credentials, then logs in
                            viewModel.updatePhoneNumber("12345678901")
                            // Both fields are set before login(), so that call sees these values
                            // rather than whatever the fields held before.
                            viewModel.updateVerificationCode("8888")
                            viewModel.login()
                        }
                    }
                )

                Spacer(modifier = Modifier.height(14.dp))

                // The checkbox and the button's enabled state read the same isAgreed flag, so one
                // tap both checks the box and unlocks login.
                AgreementCheckbox(
                    checked = viewModel.isAgreed,
                    onCheckedChange = remember(viewModel) {
                        { viewModel.toggleAgreed() }
                    },
                    lines = listOf(
                        listOf(
                            AgreementSegment(
                                text = "我已阅读并同意".localized(),
                                color = textSecondary
                            ),
                            AgreementSegment(
                                text = "《中国xx认证服务协议》".localized(),
                                color = linkAccent
                            )
                        ),
                        listOf(
                            AgreementSegment(
                                text = "《用户协议》".localized(),
                                color = linkAccent,
                                onClick = onUserAgreement
                            ),
                            AgreementSegment(
                                text = "及".localized(),
                                color = textSecondary
                            ),
                            AgreementSegment(
                                text = "《隐私协议》".localized(),
                                color = linkAccent,
                                onClick = onPrivacyPolicy
                            )
                        )
                    )
                )

                // WeChat is always hidden on this screen. The email entry depends on
                // showEmailEntry, and its click defaults to doing nothing.
                OtherLoginMethods(showEmail = showEmailEntry, showWeChat = false, onEmailClick = onEmailLogin)

                // This fixed bottom gap follows the login options at the end of the stack.
                Spacer(modifier = Modifier.height(144.dp))
            }
        }
    }
}
