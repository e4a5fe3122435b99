/*
 * Renders a settings screen that lists every region in LoginRegion.supported inside one card and
 * marks the one equal to selectedRegion with a check icon and selected semantics. The selection is
 * hoisted: tapping a row only calls onRegionSelected, so the check moves only when the caller
 * recomposes with a new selectedRegion. Back navigation goes through onNavigateBack on MyTopBar.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.theme.BackgroundGray

@Composable
fun RegionSelectionScreen(
    selectedRegion: LoginRegion = LoginRegion.MainlandChina,
    onRegionSelected: (LoginRegion) -> Unit = {},
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppScreen(
        modifier,
        BackgroundGray,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            MyTopBar(
                title = "地区设置".localized(),
                onBack = onNavigateBack,
            )

            // weight(1f) makes this column take all the height left below the top bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(modifier = Modifier.height(12.dp))

                // 一張卡片列出全部支援地區
                SettingsCard {
                    LoginRegion.supported.forEachIndexed { index, region ->
                        // 與目前選中的地區相同者打勾
                        val isSelected = region == selectedRegion

                        // Each row gets a test tag built from region.name, such as
                        // "region-option-MainlandChina", and its selected semantics mirror
                        // isSelected, so tests and accessibility services can find the checked row
                        // without the icon.
                        SettingsRow(
                            title = region.label.localized(),
                            modifier = Modifier
                                .testTag("region-option-${region.name}")
                                .semantics { selected = isSelected },
                            showArrow = false,
                            trailingContent = if (isSelected) {
                                {
                                    // The check icon has no content description because the
                                    // selected state is already exposed through semantics on the
                                    // row.
                                    Icon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onBackground,
                                        modifier = Modifier.size(15.dp),
                                    )
                                }
                            } else {
                                // Unselected rows pass null, so they get no trailing content and,
                                // with showArrow false, no arrow either.
                                null
                            },
                            onClick = { onRegionSelected(region) },
                        )

                        // Dividers go only between rows: with three regions, indices 0 and 1 get
                        // one and index 2 does not, and an empty list draws no rows.
                        if (index < LoginRegion.supported.lastIndex) {
                            SettingsRowDivider()
                        }
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

@Preview
@Composable
private fun RegionSelectionScreenPreview() {
    // The preview relies on the default MainlandChina selection and a no-op callback, so tapping
    // rows here changes nothing.
    RegionSelectionScreen(onNavigateBack = {})
}
