/*
 * Shows the user experience improvement page as a LegalContentScreen with a localized title, plus
 * a preview that renders it with a no-op back handler.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.velsano.toothbrush.i18n.localized

@Composable
fun UserExperienceImprovementScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // No H5 type or view model is involved; only the title, back handler and modifier reach
    // LegalContentScreen.
    LegalContentScreen(
        title = localized("用户体验改善计划"),
        onBack = onBack,
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
private fun UserExperienceImprovementScreenPreview() {
    UserExperienceImprovementScreen(onBack = {})
}
