package com.velsano.toothbrush.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.my.AccountSettingsScreen
import com.velsano.toothbrush.ui.my.ChangePasswordScreen
import com.velsano.toothbrush.ui.my.ChangePasswordViewModel
import com.velsano.toothbrush.ui.my.ChangePhoneScreen
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.my.PhoneEmailViewModel
import com.velsano.toothbrush.ui.my.PhoneNumberScreen

// Composable destinations of the profile graph and the click handlers they build.
@Composable
internal fun AnimatedContentScope.accountSettingsDestination(
    myPageViewModel: MyPageViewModel,
    navController: NavController,
    phoneEmailViewModel: PhoneEmailViewModel,
    changePasswordViewModel: ChangePasswordViewModel,
    onLogoutRequested: (Boolean) -> Unit,
    selectedRegionProvider: () -> LoginRegion,
    backStackEntry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    val onPhoneNumber = { navController.navigate("phone_number") }
    // Whether an email is bound is read from the current state at click time, which picks the bind
    // or the bound route.
    val onEmail = {
        val isBound = myPageViewModel.uiState.value.user.email.isNotEmpty()
        phoneEmailViewModel.reset()
        navController.navigate(if (isBound) "email_bound" else "email_bind")
    }
    val onThirdPartyAccounts = { navController.navigate("third_party_accounts") }
    // The account is the email when it is not blank, otherwise the phone. The account type is
    // derived from the same test, so the two always agree.
    val onChangePassword = {
        val user = myPageViewModel.uiState.value.user
        val account = user.email.ifBlank { user.phone }
        val accountType = if (user.email.isNotBlank()) "email" else "phone"
        changePasswordViewModel.reset()
        changePasswordViewModel.updateUserKey(account, accountType)
        navController.navigate("change_password")
    }
    val onDeleteAccount = { navController.navigate("delete_account") }
    val onLogout = { onLogoutRequested(false) }
    AccountSettingsScreen(
        viewModel = myPageViewModel,
        onBack = onBack,
        selectedRegion = selectedRegionProvider(),
        onPhoneNumber = onPhoneNumber,
        onEmail = onEmail,
        onThirdPartyAccounts = onThirdPartyAccounts,
        onChangePassword = onChangePassword,
        onDeleteAccount = onDeleteAccount,
        onLogout = onLogout,
    )
}

@Composable
internal fun AnimatedContentScope.changePasswordDestination(
    changePasswordViewModel: ChangePasswordViewModel,
    navController: NavController,
    backStackEntry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    // Finishing the password change leaves the same way as going back.
    val onDone: () -> Unit = { navController.popBackStackSafely() }
    ChangePasswordScreen(viewModel = changePasswordViewModel, onBack = onBack, onDone = onDone)
}

@Composable
internal fun AnimatedContentScope.phoneNumberDestination(
    myPageViewModel: MyPageViewModel,
    navController: NavController,
    phoneEmailViewModel: PhoneEmailViewModel,
    backStackEntry: NavBackStackEntry,
) {
    // The phone is collected as state, so this screen recomposes when myPageViewModel.updatePhone
    // runs after a change and navigation pops back here.
    val phone = myPageViewModel.uiState.collectAsState().value.user.phone
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    val onChangePhone = {
        phoneEmailViewModel.reset()
        navController.navigate("change_phone")
    }
    PhoneNumberScreen(phone = phone, onBack = onBack, onChangePhone = onChangePhone)
}

@Composable
internal fun AnimatedContentScope.changePhoneDestination(
    phoneEmailViewModel: PhoneEmailViewModel,
    navController: NavController,
    myPageViewModel: MyPageViewModel,
    backStackEntry: NavBackStackEntry,
) {
    val onBack: () -> Unit = { navController.popBackStackSafely() }
    // The phone entered on the change screen is copied into myPageViewModel before
    // phoneEmailViewModel is reset, then the screen pops. Keep this order so the saved number is
    // the one that was entered.
    val onDone: () -> Unit = {
        myPageViewModel.updatePhone(phoneEmailViewModel.uiState.value.phone)
        phoneEmailViewModel.reset()
        navController.popBackStackSafely()
    }
    ChangePhoneScreen(
        viewModel = phoneEmailViewModel,
        onBack = onBack,
        onDone = onDone,
    )
}
