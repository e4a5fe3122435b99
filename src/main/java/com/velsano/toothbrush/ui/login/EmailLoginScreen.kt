/*
 * Renders the email and password login form in Compose. Field values, the enabled and loading
 * flags and one-shot messages are read from the view model, and edits and the login action are
 * sent back to it. Three effects watch view-model state: a success flag triggers the caller's
 * navigation, and toast and error messages are each shown once and then cleared. The caller owns
 * the region; the screen shows selectedRegion and reports picks through onRegionSelected. Only
 * password visibility and whether the region dialog is open are kept locally. Social sign-in, the
 * agreement links and all navigation are handed to shared login composables and to callbacks.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.textPrimary
import com.velsano.toothbrush.ui.theme.textSecondary

/**
 * 邮箱登录页面
 *
 * 支持使用邮箱和密码登录
 *
 * @param viewModel 邮箱登录ViewModel
 * @param onLoginSuccess 登录成功回调
 * @param onNavigateToResetPassword 导航到忘记密码/重置密码页面回调
 * @param onNavigateToPhoneLogin 导航到手机号登录页面回调
 * @param onNavigateToRegister 导航到注册页面回调
 */
@Composable
fun EmailLoginScreen(
    viewModel: EmailLoginViewModel,
    googleSignInManager: GoogleSignInManager,
    facebookSignInManager: FacebookSignInManager,
    onLoginSuccess: () -> Unit,
    onGoogleLoginSuccess: (GoogleLoginProfile) -> Unit = {},
    onGoogleBindEmailRequired: (GoogleLoginProfile, String) -> Unit = { _, _ -> },
    onFacebookLoginSuccess: (FacebookLoginProfile) -> Unit = {},
    onFacebookBindEmailRequired: (FacebookLoginProfile, String) -> Unit = { _, _ -> },
    onNavigateToResetPassword: () -> Unit = {},
    onNavigateToPhoneLogin: () -> Unit = {},
    onNavigateToRegister: () -> Unit = {},
    onNavigateToWeChatAuth: () -> Unit = {},
    onNavigateToUserAgreement: () -> Unit = {},
    onNavigateToPrivacyPolicy: () -> Unit = {},
    selectedRegion: LoginRegion = LoginRegion.UnitedStates,
    onRegionSelected: (LoginRegion) -> Unit = {},
) {
  // The context is captured during composition so the effects below can show toasts with it.
  val context = LocalContext.current
  // Password visibility starts hidden and is held with remember, so it survives recomposition but
  // resets when the screen leaves composition.
  var passwordVisible by remember { mutableStateOf(false) }
  var showRegionDialog by remember { mutableStateOf(false) }

  // 登录成功导航
  LaunchedEffect(viewModel.loginSuccess) {
    // The effect reruns only when loginSuccess changes, and the true check keeps the first
    // composition, where it is false, from navigating.
    if (viewModel.loginSuccess) {
      onLoginSuccess()
    }
  }

  // Toast 显示
  LaunchedEffect(viewModel.toastMessage) {
    // Clearing the message sets the key back to null, which restarts this effect as a no-op. If it
    // were not cleared, a later identical message would leave the key unchanged and would never be
    // shown.
    viewModel.toastMessage?.let { message ->
      context.showLocalizedToast(message)
      viewModel.clearToast()
    }
  }

  // 错误信息显示
  LaunchedEffect(viewModel.errorMessage) {
    // Errors follow the same show-then-clear cycle in their own effect, so an error and a toast
    // set together are both shown.
    viewModel.errorMessage?.let { errorMsg ->
      context.showLocalizedToast(errorMsg)
      viewModel.clearError()
    }
  }

  AppScreen(
      backgroundColor = backgroundGray,
  ) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      // The two padding calls stack, giving 18dp on each side, 150dp above the title and 24dp at
      // the bottom.
      Column(
          modifier =
              Modifier.fillMaxSize()
                  .padding(horizontal = 18.dp)
                  .padding(top = 150.dp, bottom = 24.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
      ) {
        LoginTitle(
            title = "欢迎".localized(),
        )

        Spacer(modifier = Modifier.height(96.dp))

        // Tapping the region row only opens the dialog; the text shown is always the caller's
        // selectedRegion label, localized.
        LoginRegionRow(
            text = selectedRegion.label.localized(),
            onClick = { showRegionDialog = true },
        )

        Spacer(modifier = Modifier.height(9.dp))

        // Every keystroke goes through updateEmail, and the field shows whatever email the view
        // model holds afterwards.
        LoginTextFieldWithClear(
            value = viewModel.email,
            onValueChange = viewModel::updateEmail,
            placeholder = "请输入邮箱".localized(),
            keyboardType = KeyboardType.Email,
        )

        // The keyboard Done action on the password field calls the same loginWithEmail as the
        // login button further down.
        Spacer(modifier = Modifier.height(22.dp))

        // 密码输入框
        LoginTextField(
            value = viewModel.password,
            onValueChange = viewModel::updatePassword,
            placeholder = "请输入密码".localized(),
            suffix = {
              IconButton(onClick = { passwordVisible = !passwordVisible }, modifier = Modifier.size(24.dp)) {
                // When the password is visible, the icon offers to hide it and its description
                // reads as hide; when hidden, it shows the off icon with a show description.
                // Color.Unspecified keeps the drawable's own colors.
                Icon(
                    painter = painterResource(
                        if (passwordVisible) {
                            R.drawable.ic_visibility
                        } else {
                            R.drawable.ic_password_visibility_off_figma
                        },
                    ),
                    contentDescription =
                        if (passwordVisible) {
                          "隐藏密码".localized()
                        } else {
                          "显示密码".localized()
                        },
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified,
                )
              }
            },
            keyboardType = KeyboardType.Password,
            isPassword = true,
            passwordVisible = passwordVisible,
            imeAction = ImeAction.Done,
            onImeAction = viewModel::loginWithEmail,
        )

        Spacer(modifier = Modifier.height(5.dp))

        // The forgot-password and register links share one row and sit at its opposite ends.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
          Text(
              text = "忘记密码？".localized(),
              color = textSecondary,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium,
              lineHeight = 20.sp,
              modifier = Modifier.clickable(onClick = onNavigateToResetPassword),
          )

          // The weighted spacer takes all leftover width, which pushes the register text to the
          // right edge.
          Spacer(modifier = Modifier.weight(1f))

          Text(
              text = "还没有账号？立即注册".localized(),
              color = textSecondary,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium,
              lineHeight = 20.sp,
              modifier = Modifier.clickable(onClick = onNavigateToRegister),
          )
        }

        Spacer(modifier = Modifier.height(52.dp))

        // Whether the button is enabled comes from canLoginWithEmail, and its loading state comes
        // from isLoading; both are read from the view model on each recomposition.
        LoginButton(
            text = "登录".localized(),
            onClick = viewModel::loginWithEmail,
            enabled = viewModel.canLoginWithEmail,
            isLoading = viewModel.isLoading,
        )

        Spacer(modifier = Modifier.height(14.dp))

        // The checkbox shows isAgreed, and toggleAgreed changes it. One line of segments carries
        // the user-agreement and privacy-policy links to their navigation callbacks.
        AgreementCheckbox(
            checked = viewModel.isAgreed,
            onCheckedChange = viewModel::toggleAgreed,
            lines = listOf(appAgreementSegments(onNavigateToUserAgreement, onNavigateToPrivacyPolicy)),
        )

        // Together with the next spacer, this leaves a 76dp gap (24 + 52) above the social login
        // options.
        Spacer(modifier = Modifier.height(24.dp))
        Spacer(modifier = Modifier.height(52.dp))
        // The social methods receive the current region along with the Google and Facebook
        // callbacks. Phone login is shown and routed to the phone screen, and WeChat goes to its
        // auth callback.
        SocialLoginMethods(googleSignInManager, facebookSignInManager, selectedRegion, onGoogleLoginSuccess,
            onGoogleBindEmailRequired, onFacebookLoginSuccess, onFacebookBindEmailRequired, showPhone = true,
            onPhoneClick = onNavigateToPhoneLogin, onWeChatClick = onNavigateToWeChatAuth)
      }

      if (showRegionDialog) {
        // Dismissing the dialog and pressing Cancel both just close it and leave the region
        // unchanged.
        AlertDialog(
            onDismissRequest = { showRegionDialog = false },
            confirmButton = {
              TextButton(onClick = { showRegionDialog = false }) {
                Text("取消".localized())
              }
            },
            title = {
              Text("选择国家和地区".localized())
            },
            text = {
              Column(
                  verticalArrangement = Arrangement.Top,
                  horizontalAlignment = Alignment.Start,
              ) {
                // Every entry in LoginRegion.supported is listed in its declared order, with no
                // mark on the current region.
                LoginRegion.supported.forEach { region ->
                  Text(
                      text = region.label.localized(),
                      color = textPrimary,
                      modifier =
                          Modifier
                              .clickable {
                                // The pick is reported before the dialog closes. The screen shows
                                // the new region only once the caller passes it back as
                                // selectedRegion.
                                onRegionSelected(region)
                                showRegionDialog = false
                              }
                              .padding(vertical = 10.dp),
                  )
                }
              }
            },
        )
      }
    }
  }
}
