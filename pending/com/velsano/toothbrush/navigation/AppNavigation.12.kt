package com.velsano.toothbrush.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.my.DeleteAccountScreen
import com.velsano.toothbrush.ui.my.DeleteAccountViewModel
import com.velsano.toothbrush.ui.my.EmailBindScreen
import com.velsano.toothbrush.ui.my.EmailBoundScreen
import com.velsano.toothbrush.ui.my.LanguageSelectionScreen
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.my.PhoneEmailViewModel
import com.velsano.toothbrush.ui.my.RegionSelectionScreen
import com.velsano.toothbrush.ui.my.ThirdPartyAccountsScreen

// Profile graph screens: email bind and bound, third-party accounts, account deletion,
// and the language and region pickers.

fun NavGraphBuilder.myProfileGraphLambda380(phoneEmailViewModel: PhoneEmailViewModel, navController: NavController, myPageViewModel: MyPageViewModel) = composable(AppDestinations.EMAIL_BIND) { _ -> EmailBindScreen(phoneEmailViewModel = phoneEmailViewModel, onNavigateBack = { navController.popBackStackSafely() }, onBindSuccess = { myPageViewModel.updateEmail(phoneEmailViewModel.uiState.value.email); phoneEmailViewModel.reset(); navController.popBackStackSafely() }) }

fun NavGraphBuilder.myProfileGraphLambda386(myPageViewModel: MyPageViewModel, phoneEmailViewModel: PhoneEmailViewModel, navController: NavController) = composable(AppDestinations.EMAIL_BOUND) { _ ->

  val userState by myPageViewModel.uiState.collectAsState()

  // Read from collected state, so the screen recomposes when updateEmail changes the user.
  val currentEmail = userState.user.email

  // The new email is read before reset(), so updateEmail gets the value from the bind flow and not
  // what reset leaves behind.
  EmailBoundScreen(email = currentEmail, phoneEmailViewModel = phoneEmailViewModel, onNavigateBack = { navController.popBackStackSafely() }, onBindNewEmail = { myPageViewModel.updateEmail(phoneEmailViewModel.uiState.value.email); phoneEmailViewModel.reset(); navController.popBackStackSafely() })

}

fun NavGraphBuilder.myProfileGraphLambda397(myPageViewModel: MyPageViewModel, navController: NavController) {
  composable(AppDestinations.THIRD_PARTY_ACCOUNTS) { _ ->
    val userState by myPageViewModel.uiState.collectAsState()
    // Keyed on Unit, the profile is fetched once each time this entry enters composition, not on
    // every recomposition, so the bound flags get refreshed.
    LaunchedEffect(Unit) {
      myPageViewModel.getUserProfile()
    }
    ThirdPartyAccountsScreen(isWeChatBound = userState.user.isWeChatBound, isGoogleBound = userState.user.isGoogleBound, isFacebookBound = userState.user.isFacebookBound, onNavigateBack = { navController.popBackStackSafely() }, showWeChat = false, showGoogle = true, showFacebook = true, onWeChatBindClick = { }, onGoogleBindClick = { }, onFacebookBindClick = { })
  }
}

/**
 * Deletion ends in a logout request instead of popping back.
 */
fun NavGraphBuilder.myProfileGraphLambda402(deleteAccountViewModel: DeleteAccountViewModel, navController: NavController, onLogoutRequested: (Boolean) -> Unit) = composable(AppDestinations.DELETE_ACCOUNT) { _ -> DeleteAccountScreen(viewModel = deleteAccountViewModel, onNavigateBack = { navController.popBackStackSafely() }, onAccountDeleted = { onLogoutRequested(true) }) }

/**
 * The provider is called during composition, so the tag reflects the current selection rather than
 * one captured when the graph was built.
 */
fun NavGraphBuilder.myProfileGraphLambda405(selectedLanguageTagProvider: () -> String, onLanguageSelected: (String) -> Unit, navController: NavController) = composable(AppDestinations.LANGUAGE_SELECTION) { _ -> LanguageSelectionScreen(selectedLanguageTag = selectedLanguageTagProvider(), onLanguageSelected = onLanguageSelected, onNavigateBack = { navController.popBackStackSafely() }) }

/**
 * Both callbacks share one exit rule: with an entry below, go back; with none (region picker
 * opened as the first screen), open phone login and drop the picker so Back cannot return to it.
 */
fun NavGraphBuilder.myProfileGraphLambda410(selectedRegionProvider: () -> LoginRegion, onRegionSelected: (LoginRegion) -> Unit, navController: NavController) = composable(AppDestinations.REGION_SELECTION) { _ -> RegionSelectionScreen(selectedRegion = selectedRegionProvider(), onRegionSelected = { region -> onRegionSelected(region); if (navController.previousBackStackEntry != null) { navController.navigateUp() } else { navController.navigate(AppDestinations.LOGIN_PHONE) { popUpTo(AppDestinations.REGION_SELECTION) { inclusive = true } } } }, onNavigateBack = { if (navController.previousBackStackEntry != null) { navController.navigateUp() } else { navController.navigate(AppDestinations.LOGIN_PHONE) { popUpTo(AppDestinations.REGION_SELECTION) { inclusive = true } } } }) }
