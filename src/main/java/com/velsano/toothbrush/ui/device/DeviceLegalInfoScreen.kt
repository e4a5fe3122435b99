/*
 * Renders a device legal-information page with two navigation rows and, depending on the view
 * model's consent state, either a loading spinner or a bottom button that opens a
 * revoke-confirmation sheet. On entry it asks the view model to load consent, and it shows any
 * consent error as a toast before asking the view model to consume it. The sheet's confirm action
 * runs the caller's suspend onConfirmRevoke in a remembered coroutine scope. The local isDeleting
 * flag disables the overlay, both sheet buttons and the bottom button while that call is running.
 * Sheet visibility and the deleting flag live only in this composable's remembered state, not in
 * the view model.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.textPrimary
import kotlinx.coroutines.launch

/**
 * Text is passed through localized() when the sheet renders, not here; the trailing newline on the
 * first piece puts the second piece on its own line.
 */
private const val DeviceAgreementRevokeDescription =
    "\u53d6\u6d88\u6388\u6743\u540e\uff0c\u8bbe\u5907\u4f1a\u4e0e\u4f60\u5f53\u524d\u767b\u5f55\u7684\u8d26\u53f7\u89e3\u9664\u7ed1\u5b9a\u5e76\u6e05\u9664\u8be5\u8bbe\u5907\u4e4b\u524d\u5b58\u50a8\u5728\u670d\u52a1\u7aef\u7684\u6570\u636e\u3002\n" +
        "\u4e0a\u8ff0\u6570\u636e\u64a4\u9500\u540e\u5747\u4e0d\u53ef\u6062\u590d\u3002\u82e5\u8981\u91cd\u65b0\u4f7f\u7528\u8bbe\u5907\uff0c\u9700\u8981\u4f60\u518d\u6b21\u8fdb\u884c\u7ed1\u5b9a\u5e76\u4e14\u91cd\u65b0\u6388\u6743\u3002"

@Composable
fun DeviceLegalInfoScreen(
    viewModel: DeviceSettingsViewModel,
    onBack: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onConfirmRevoke: suspend () -> Result<Unit>,
    modifier: Modifier = Modifier
) {
    // Collecting as state makes every new uiState emission recompose the screen, which is how the
    // spinner, button and error effect react to the view model.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember keeps both flags across recompositions, but they start over as false whenever
    // the screen re-enters composition or the activity is recreated.
    var showRevokeSheet by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadDeviceAgreementConsent(true)
    }
    // Keyed on the message, so the effect restarts whenever it changes; a null message does
    // nothing.
    LaunchedEffect(uiState.deviceAgreementConsentErrorMessage) {
        uiState.deviceAgreementConsentErrorMessage?.let { message ->
            context.showLocalizedToast(message)
            viewModel.consumeDeviceAgreementConsentError()
        }
    }

    // Children draw in order, so the sheet, composed last, covers both the page and the bottom
    // button.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundGray)
    ) {
        Column(Modifier.fillMaxSize()) {
            AppPageTopBar(title = "\u6cd5\u5f8b\u4fe1\u606f".localized(), onBack = onBack)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 11.dp, top = 22.dp, end = 11.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                DeviceLegalInfoRow(text = "\u7528\u6237\u534f\u8bae".localized(), onClick = onUserAgreementClick)
                DeviceLegalInfoRow(text = "\u9690\u79c1\u653f\u7b56".localized(), onClick = onPrivacyPolicyClick)
            }
        }

        // Loading wins over consent: while loading, no revoke button shows even if consent is
        // already true, and when neither flag is set nothing is drawn at the bottom.
        if (uiState.isDeviceAgreementConsentLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 52.dp)
                    .size(28.dp)
                    .testTag("deviceLegalConsentLoading"),
                color = textPrimary
            )
        } else if (uiState.hasDeviceAgreementConsent) {
            // Taps are ignored while a revoke is running, so the sheet cannot be reopened
            // mid-request.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 36.dp)
                    .width(340.dp)
                    .height(60.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(disabledButton)
                    .clickable(enabled = !isDeleting) { showRevokeSheet = true }
                    .testTag("deviceLegalRevokeButton"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isDeleting) "\u5904\u7406\u4e2d".localized() else "\u53d6\u6d88\u6388\u6743".localized(),
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )
            }
        }

        if (showRevokeSheet) {
            // Cancel is ignored while deleting, so the sheet cannot be closed under an in-flight
            // revoke.
            DeviceAgreementRevokeSheet(
                isConfirming = isDeleting,
                onCancel = { if (!isDeleting) showRevokeSheet = false },
                onConfirm = {
                    if (isDeleting) return@DeviceAgreementRevokeSheet
                    isDeleting = true
                    scope.launch {
                        // On success the sheet closes. On failure it stays open so the user can
                        // retry or cancel, and the toast shows the error's message or, when that
                        // is null, the fallback text.
                        onConfirmRevoke()
                            .onSuccess {
                                context.showLocalizedToast("\u53d6\u6d88\u6388\u6743\u6210\u529f")
                                showRevokeSheet = false
                            }
                            .onFailure { error ->
                                context.showLocalizedToast(
                                    error.message ?: "\u53d6\u6d88\u6388\u6743\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                )
                            }
                        // This runs after whichever branch fired, re-enabling the buttons in both
                        // cases.
                        isDeleting = false
                    }
                }
            )
        }
    }
}

/**
 * One tappable 40dp row: the label takes all remaining width, which pushes the arrow to the far
 * end.
 */
@Composable
private fun DeviceLegalInfoRow(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color(0xFF0A0A0A),
            fontSize = 16.sp,
            lineHeight = 24.sp
        )
        // The drawable is turned a quarter turn counterclockwise, and it is decorative, so it has
        // no content description.
        Image(
            painter = painterResource(R.drawable.ic_settings_row_arrow_figma),
            contentDescription = null,
            modifier = Modifier
                .size(14.dp)
                .rotate(-90f)
        )
    }
}

/**
 * A full-screen scrim with a fixed-height panel at the bottom. Tapping the scrim calls onCancel
 * unless a confirm is in progress.
 */
@Composable
private fun DeviceAgreementRevokeSheet(
    isConfirming: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Alpha 0x80 makes the scrim about half transparent over the page.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x800A0A0A))
            .clickable(enabled = !isConfirming, onClick = onCancel)
            .testTag("deviceAgreementRevokeOverlay"),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The background is applied before navigationBarsPadding, so the grey fills the inset area
        // while the content stays above the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(430.dp)
                .clip(RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp))
                .background(Color(0xFFF1F1F1))
                // Swallows taps so they don't reach the dismissing overlay
                .clickable(onClick = {})
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 36.dp, end = 24.dp, bottom = 34.dp)
                .testTag("deviceAgreementRevokeSheet"),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("\u53d6\u6d88\u6388\u6743\u8bf4\u660e".localized(), color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
            Text(
                DeviceAgreementRevokeDescription.localized(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 36.dp),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            )
            // Inside the fixed 430dp column, the weighted spacer takes the leftover height and
            // pins the button row to the bottom.
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons follow isConfirming, so during a revoke neither cancel nor a repeat
                // confirm can be tapped.
                DeviceAgreementRevokeButton(
                    text = "\u53d6\u6d88".localized(),
                    background = disabledButton,
                    enabled = !isConfirming,
                    onClick = onCancel,
                    modifier = Modifier.testTag("deviceAgreementRevokeCancelButton")
                )
                // While confirming, the label swaps to the in-progress text and the button stays
                // disabled until the caller clears isConfirming.
                DeviceAgreementRevokeButton(
                    text = if (isConfirming) "\u5904\u7406\u4e2d".localized() else "\u786e\u5b9a".localized(),
                    background = primaryAccent,
                    enabled = !isConfirming,
                    onClick = onConfirm,
                    modifier = Modifier.testTag("deviceAgreementRevokeConfirmButton")
                )
            }
        }
    }
}

/**
 * The RowScope receiver is what allows weight(1f). Two such buttons split the row equally after
 * the 14dp gap; for example, a 332dp-wide row gives each button 159dp.
 */
@Composable
private fun RowScope.DeviceAgreementRevokeButton(
    text: String,
    background: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip comes before background and clickable, so both the fill and the ripple are rounded to
    // the 40dp corners.
    Box(
        modifier = modifier
            .weight(1f)
            .height(60.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(background)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Text color does not change with enabled, so a disabled button is told apart only by its
        // label, not by dimming.
        Text(text, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    }
}
