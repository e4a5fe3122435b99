/*
 * Renders the account deletion notice screen, with a scrollable explanation and a button that asks
 * the view model to delete the account. Everything shown comes from the view model's state flow.
 * Two effects react to changes in that state: one shows any toast message and then clears it, and
 * the other passes a successful deletion on to the caller. The button is disabled and shows a
 * loading state while a submission is in progress.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.login.LoginButton
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.TextPrimary
import com.velsano.toothbrush.ui.theme.TextSecondary

@Composable
fun DeleteAccountScreen(
    viewModel: DeleteAccountViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    onAccountDeleted: () -> Unit = {},
) {
    // Each new state the view model emits causes recomposition, and every value the screen shows
    // below is read from this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on the message, so it runs again each time the message value changes,
    // and a null message shows nothing.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            context.showLocalizedToast(it)
            viewModel.clearToast()
        }
    }
    // The flag is consumed before navigating, so a later return to this screen does not call
    // onAccountDeleted a second time.
    LaunchedEffect(uiState.submitSuccess) {
        if (uiState.submitSuccess) {
            viewModel.consumeSubmitSuccess()
            onAccountDeleted()
        }
    }

    AppScreen(modifier = modifier, backgroundColor = BackgroundGray) {
        MyTopBar(title = "删除账号".localized(), onBack = onNavigateBack)
        // weight(1f) gives the notice whatever height is left after the top bar and the button
        // box, so the button stays at the bottom and only this column scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = "尊敬的用户，".localized(), color = TextPrimary, fontSize = 16.sp, lineHeight = 24.sp)
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "您需要注意，注销账号该操作不可撤销，您的数据删除后将无法恢复。除为满足法律法规要求外，我们将清除您在APP账号下的所有数据，包括但不限于：".localized(),
                color = TextSecondary,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            listOf(
                "账户登录信息".localized(),
                "个人资料信息".localized(),
                "所有配网信息".localized(),
                "账号与智能设备的关联关系".localized(),
            ).forEach { item ->
                val prefix = if (AppLocalizer.isEnglish()) "•" else "·"
                Text(
                    text = "$prefix ${item}",
                    color = TextSecondary,
                    fontSize = 14.sp,
                    lineHeight = 24.sp
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // While isSubmitting is true, enabled is false, so repeated taps cannot start a second
            // deletion while a request is running.
            LoginButton(
                text = "知悉并注销".localized(),
                onClick = { viewModel.deleteAccount() },
                enabled = !uiState.isSubmitting,
                isLoading = uiState.isSubmitting,
            )
        }
    }
}
