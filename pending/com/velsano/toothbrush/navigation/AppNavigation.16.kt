package com.velsano.toothbrush.navigation

import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.velsano.toothbrush.ui.device.MessageDetailScreen
import com.velsano.toothbrush.ui.device.MessageViewModel

// Message detail route of the device graph: optional messageId / invitationId
// arguments, toast and detail loading effects, link recovery and the screen itself.
private fun NavGraphBuilder.messageDetailEntry(
    messageViewModel: MessageViewModel,
    navController: NavController,
) {
    composable(
        Routes.MESSAGE_DETAIL,
        arguments = listOf(
            navArgument("messageId") {
                // Both ids are optional with a null default, so the route opens with either one,
                // or neither.
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
            navArgument("invitationId") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
        ),
    ) { backStackEntry ->
        val context = LocalContext.current
        val uiState by messageViewModel.uiState.collectAsState()
        val detailUiState by messageViewModel.detailUiState.collectAsState()
        val messageId = backStackEntry.arguments?.getString("messageId")
        val invitationId = backStackEntry.arguments?.getString("invitationId")
        // When both ids are present, messageId takes precedence, here and in both effects below.
        val listMessage = when {
            !messageId.isNullOrBlank() -> uiState.messages.firstOrNull { it.id == messageId }
            !invitationId.isNullOrBlank() -> uiState.messages.firstOrNull { it.invitationId == invitationId }
            else -> null
        }
        // The loaded detail wins over the list entry, so a message already in the inbox shows
        // immediately while its detail loads.
        val message = detailUiState.message ?: listMessage
        LaunchedEffect(uiState.toastMessage, detailUiState.toastMessage) {
            (detailUiState.toastMessage ?: uiState.toastMessage)?.let { msg ->
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                // Both toasts are cleared after one is shown. If both were set at once, only the
                // detail toast appears.
                messageViewModel.clearToastMessage()
                messageViewModel.clearDetailToastMessage()
            }
        }
        // Observation restarts only when an id changes, not on every recomposition.
        LaunchedEffect(messageId, invitationId) {
            when {
                !messageId.isNullOrBlank() -> messageViewModel.observeMessageDetail(messageId)
                !invitationId.isNullOrBlank() -> messageViewModel.observeInvitationDetail(invitationId)
                else -> Unit
            }
        }
        // This re-runs as loading flags and the message change, so a recovery action is picked
        // only once data has arrived.
        LaunchedEffect(
            uiState.hasLoaded,
            detailUiState.hasLoaded,
            messageId,
            invitationId,
            message,
        ) {
            when {
                !messageId.isNullOrBlank() -> {
                    when (
                        messageDetailRecoveryAction(
                            messageLoaded = uiState.hasLoaded,
                            detailLoaded = detailUiState.hasLoaded,
                            messageFound = message != null || detailUiState.message?.id == messageId,
                            detailError = detailUiState.error,
                        )
                    ) {
                        MessageDetailRecoveryAction.NONE -> Unit
                        MessageDetailRecoveryAction.INVALID_LINK -> {
                            navController.popBackStackSafely()
                        }
                        MessageDetailRecoveryAction.REDIRECT_TO_INBOX -> {
                            // Popping the inbox inclusively and relaunching it single-top leaves
                            // one inbox with the detail removed beneath it.
                            navController.navigate(Routes.LISTENER_HOME) {
                                popUpTo(Routes.LISTENER_HOME) {
                                    inclusive = true
                                }
                                launchSingleTop = true
                            }
                        }
                    }
                }

                !invitationId.isNullOrBlank() -> {
                    when (
                        invitationDetailRecoveryAction(
                            messageLoaded = uiState.hasLoaded,
                            detailLoaded = detailUiState.hasLoaded,
                            invitationFound = messageId.isNullOrBlank() && detailUiState.message != null,
                            detailError = detailUiState.error,
                        )
                    ) {
                        MessageDetailRecoveryAction.NONE -> Unit
                        MessageDetailRecoveryAction.INVALID_LINK -> {
                            navController.popBackStackSafely()
                        }
                        MessageDetailRecoveryAction.REDIRECT_TO_INBOX -> {
                            navController.navigate(Routes.LISTENER_HOME) {
                                popUpTo(Routes.LISTENER_HOME) {
                                    inclusive = true
                                }
                                launchSingleTop = true
                            }
                        }
                    }
                }
            }
        }
        MessageDetailScreen(
            message = message,
            isLoading = detailUiState.isLoading && message == null,
            isDeleting = !messageId.isNullOrBlank() && uiState.deletingMessageId == messageId,
            onNavigateBack = remember(navController) { { navController.popBackStackSafely() } },
            onDeleteMessage = if (messageId == null || message == null) null else remember(messageViewModel, messageId) { { messageViewModel.deleteMessage(messageId) } },
            onAcceptShare = if (messageId.isNullOrBlank() && invitationId.isNullOrBlank()) null else remember(messageViewModel, messageId, invitationId) {
                { messageViewModel.acceptShare(messageId, invitationId) }
            },
            onRejectShare = if (messageId.isNullOrBlank() && invitationId.isNullOrBlank()) null else remember(messageViewModel, messageId, invitationId) {
                { messageViewModel.rejectShare(messageId, invitationId) }
            },
        )
    }
}
