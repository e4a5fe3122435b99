/*
 * Hosts a three-tab home area whose selected index and set of visited tabs survive recreation
 * through rememberSaveable. Tabs are composed only after their first visit and then stay composed,
 * stacked in one Box, so their state survives switching away. PersistentHomeTab hides the tabs
 * that are not selected without removing them. The device list loads once on entry and again
 * whenever the user switches into the device tab.
 */
package com.velsano.toothbrush.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.velsano.toothbrush.ui.device.DeviceScreen
import com.velsano.toothbrush.ui.device.DeviceViewModel
import com.velsano.toothbrush.ui.device.PairedDevice
import com.velsano.toothbrush.ui.my.BottomNavBar
import com.velsano.toothbrush.ui.my.MyPageScreen
import com.velsano.toothbrush.ui.my.MyPageViewModel
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.dividerColor

@Composable
fun HomeScreen(
    viewModel: MyPageViewModel,
    deviceViewModel: DeviceViewModel,
    hasUnreadNotifications: Boolean = false,
    modifier: Modifier = Modifier,
    onNavigateToAccountSettings: () -> Unit = {},
    onNavigateToDeviceSharing: () -> Unit = {},
    onNavigateToVoiceControl: () -> Unit = {},
    onRegionClick: () -> Unit = {},
    onLanguageClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onAddDevice: () -> Unit = {},
    onMessagesClick: () -> Unit = {},
    onDeviceClick: (PairedDevice) -> Unit = {},
    onDeviceShare: (PairedDevice) -> Unit = {},
    onArticleClick: (String) -> Unit = {},
    onLogout: () -> Unit = {},
    showVoiceControl: Boolean = true,
    showRegionSettings: Boolean = true
) {
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Bitmask of tabs opened at least once; those stay composed
    var visitedTabs by rememberSaveable { mutableIntStateOf(1 shl selectedTab) }

    // Runs once when this enters composition, and again only if a different DeviceViewModel
    // instance is passed.
    LaunchedEffect(deviceViewModel) {
        deviceViewModel.loadDevices()
    }

    val uiState by viewModel.uiState.collectAsState()
    val user = uiState.user
    // Keyed on both state values so BottomNavBar gets a lambda built from the current selection
    // and visited set.
    val onTabSelected = remember(selectedTab, deviceViewModel, visitedTabs) {
        { tab: Int ->
            if (tab == 1 && selectedTab != tab) {
                deviceViewModel.loadDevices(force = true)
            }
            // OR only ever sets bits, so a visited tab is never dropped. For example, starting at
            // 0b001, visiting tab 2 gives 0b101 and then tab 1 gives 0b111.
            visitedTabs = visitedTabs or (1 shl tab)
            selectedTab = tab
        }
    }

    Column(modifier = modifier.fillMaxSize().background(backgroundGray)) {
        // Weight gives the stacked tabs all the height left over after the divider and nav bar.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Infix and binds tighter than !=, so each check tests one tab's bit: 0b001 for tab 0,
            // 0b010 for tab 1, 0b100 for tab 2.
            if (visitedTabs and 0b001 != 0) {
                PersistentHomeTab(isSelected = selectedTab == 0) {
                    DiscoveryScreen(onArticleClick = onArticleClick)
                }
            }
            if (visitedTabs and 0b010 != 0) {
                PersistentHomeTab(isSelected = selectedTab == 1) {
                    // Since this screen stays composed while hidden, isCurrentTab is its only
                    // signal of whether it is showing.
                    DeviceScreen(
                        viewModel = deviceViewModel,
                        onAddDevice = onAddDevice,
                        onMessagesClick = onMessagesClick,
                        hasUnreadNotifications = hasUnreadNotifications,
                        onDeviceClick = onDeviceClick,
                        onDeviceShare = onDeviceShare,
                        isCurrentTab = selectedTab == 1
                    )
                }
            }
            if (visitedTabs and 0b100 != 0) {
                PersistentHomeTab(isSelected = selectedTab == 2) {
                    // User fields come from the collected uiState, so this tab recomposes whenever
                    // the MyPage state emits.
                    MyPageScreen(
                        userNickname = user.nickname,
                        userId = user.id,
                        userAvatarUri = user.avatarUri,
                        onNavigateToAccountSettings = onNavigateToAccountSettings,
                        onNavigateToDeviceSharing = onNavigateToDeviceSharing,
                        onNavigateToVoiceControl = onNavigateToVoiceControl,
                        onRegionClick = onRegionClick,
                        onLanguageClick = onLanguageClick,
                        onAboutClick = onAboutClick,
                        showVoiceControl = showVoiceControl,
                        showRegionSettings = showRegionSettings
                    )
                }
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = dividerColor
        )
        BottomNavBar(selectedTab = selectedTab, onTabSelected = onTabSelected)
    }
}

/**
 * Keeps content composed in every state, but the selected tab is raised above its siblings. Tabs
 * that are not selected skip drawing and expose empty semantics, so accessibility services ignore
 * them.
 */
@Composable
fun BoxScope.PersistentHomeTab(
    isSelected: Boolean,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(if (isSelected) 1f else 0f)
            .pointerInput(Unit) {
                // Observes events without consuming them, so the content still receives them. The
                // node makes the whole tab area a hit target, which keeps touches on the raised
                // tab instead of letting them fall through to hidden tabs beneath.
                awaitEachGesture {
                    awaitPointerEvent()
                }
            }
            .drawWithContent {
                // Skipping drawContent hides the tab while its layout and state stay in place.
                if (isSelected) {
                    drawContent()
                }
            }
            .then(
                if (isSelected) Modifier else Modifier.clearAndSetSemantics { }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
