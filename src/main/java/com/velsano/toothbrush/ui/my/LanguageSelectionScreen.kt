/*
 * Shows the app's supported languages as a scrollable list of tappable rows and puts a check mark
 * on the row whose tag equals the caller's selected tag. The screen keeps no selection state of
 * its own. A tap only reports that row's tag through onLanguageSelected, so the check mark moves
 * only after the caller recomposes with a new selectedLanguageTag. The back action goes straight
 * to the top bar, and a preview shows the screen with the simplified Chinese tag selected.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.settings.AppLanguages
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * A row counts as selected only when its tag equals selectedLanguageTag exactly, so a tag missing
 * from AppLanguages.supported leaves every row unchecked.
 */
@Composable
fun LanguageSelectionScreen(
    selectedLanguageTag: String,
    onLanguageSelected: (String) -> Unit,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val languages = AppLanguages.supported
    AppScreen(
        modifier = modifier,
        backgroundColor = backgroundGray,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            MyTopBar(
                title = "语言选择".localized(),
                onBack = onNavigateBack,
            )
            // weight(1f) gives this column the height left below the top bar, so only the list
            // scrolls and the bar stays in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                SettingsCard {
                    // Each row's test tag and semantics selected flag come from its language tag,
                    // so tests and accessibility services can find a row and read its state
                    // without checking for the icon.
                    languages.forEachIndexed { index, language ->
                        LanguageItem(
                            label = language.label,
                            isSelected = selectedLanguageTag == language.tag,
                            onClick = { onLanguageSelected(language.tag) },
                            modifier = Modifier
                                .testTag("language-option-${language.tag}")
                                .semantics { selected = selectedLanguageTag == language.tag },
                        )
                        // Dividers go only between rows. With three languages, indexes 0 and 1 get
                        // one and the last gets none, and an empty list draws none at all.
                        if (index < languages.lastIndex) {
                            SettingsRowDivider()
                        }
                    }
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

@Composable
private fun LanguageItem(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its test tag and semantics cover the whole clickable
    // row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 16.sp,
        )
        // Unselected rows draw no trailing icon, and the weighted label still fills the row's
        // width.
        if (isSelected) {
            Icon(
                painter = painterResource(R.drawable.ic_check_figma),
                contentDescription = "Selected",
                modifier = Modifier.size(20.dp),
                tint = textPrimary,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun LanguageSelectionScreenPreview() {
    LanguageSelectionScreen(
        selectedLanguageTag = AppLanguages.SimplifiedChinese.tag,
        onLanguageSelected = {},
        onNavigateBack = {},
    )
}
