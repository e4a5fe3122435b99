/*
 * Renders a settings-style screen with a fixed top bar and back action above a scrolling card of
 * six rows, each title run through localized(). Five of the rows forward taps to their own
 * caller-supplied callbacks, which all default to no-ops. The screen holds no state of its own
 * besides its scroll position and leaves navigation to the caller.
 */
package com.velsano.toothbrush.ui.my

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.theme.backgroundGray

@Composable
fun AboutScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPrivacyPolicyClick: () -> Unit = {},
    onUserAgreementClick: () -> Unit = {},
    onPersonalInfoCollectionClick: () -> Unit = {},
    onThirdPartyInfoSharingClick: () -> Unit = {},
    onAppPermissionManagementClick: () -> Unit = {},
) {
    AppScreen(modifier = modifier, backgroundColor = backgroundGray) {
        Column(modifier = Modifier.fillMaxSize()) {
            MyTopBar(title = "关于".localized(), onBack = onBack)

            // weight(1f) gives this column only the height left under the top bar, so the bar
            // stays in place while the card scrolls. verticalScroll also needs that bounded
            // height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                SettingsCard {
                    SettingsRow(title = "版本更新".localized(), value = "已是最新版本".localized(), showArrow = true, onClick = {})
                    // Dividers are placed only between rows, so the six rows get five dividers and
                    // no line sits at the card's edges.
                    SettingsRowDivider()
                    SettingsRow(title = "用户协议".localized(), showArrow = true, onClick = onUserAgreementClick)
                    SettingsRowDivider()
                    SettingsRow(title = "隐私政策".localized(), showArrow = true, onClick = onPrivacyPolicyClick)
                    SettingsRowDivider()
                    SettingsRow(title = "个人信息收集清单".localized(), showArrow = true, onClick = onPersonalInfoCollectionClick)
                    SettingsRowDivider()
                    SettingsRow(title = "第三方信息共享清单".localized(), showArrow = true, onClick = onThirdPartyInfoSharingClick)
                    SettingsRowDivider()
                    SettingsRow(title = "应用权限申请与使用情况说明".localized(), showArrow = true, onClick = onAppPermissionManagementClick)
                }
                // The bottom spacer leaves space below the card when the list is scrolled to its
                // end.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun AboutScreenPreview() {
    // Only onBack is passed, so every row callback keeps its no-op default in the preview.
    AboutScreen(onBack = {})
}
