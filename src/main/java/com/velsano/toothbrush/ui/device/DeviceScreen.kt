/*
 * Shows the device tab: it reads the view model's UI state and shows a pull-to-refresh device
 * list, a loading spinner or an empty screen, with a notification/add action bar on top. Devices
 * load when the screen is first composed, and again on resume while the tab is current. The
 * context menu is local state: a tapped device plus its anchor bounds in pixels. It is drawn as a
 * scrim-backed overlay, and each menu action closes it before calling the view model or the
 * caller. The delete sheet and rename dialog appear only from UI-state flags, and each toast
 * message is shown once and then handed back to the view model.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.BackgroundGray
import com.velsano.toothbrush.ui.theme.SurfaceWhite
import com.velsano.toothbrush.ui.theme.TextPrimary

/**
 * Fills the whole overlay behind the context menu; tapping it dismisses the menu.
 */
private val DeviceMenuScrimColor = Color(0x73000000)
private val DeviceMenuShape = RoundedCornerShape(20.dp)
private val DeviceMenuWidth = 130.dp
/**
 * Used instead of DeviceMenuWidth when AppLocalizer.isEnglish() is true; labels never wrap, so a
 * narrower menu would clip them.
 */
private val DeviceMenuEnglishWidth = 190.dp
/**
 * Fixed height used both for sizing the menu and for deciding whether it fits below its anchor;
 * three 40dp items plus 5dp and 7dp vertical padding need 132dp of it.
 */
private val DeviceMenuHeight = 134.dp
private val DeviceMenuScreenMargin = 16.dp
private val DeviceMenuAnchorGap = 5.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceScreen(
    viewModel: DeviceViewModel,
    onAddDevice: () -> Unit = {},
    onMessagesClick: () -> Unit = {},
    hasUnreadNotifications: Boolean = false,
    onDeviceClick: (PairedDevice) -> Unit = {},
    onDeviceShare: (PairedDevice) -> Unit = {},
    isCurrentTab: Boolean = true,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Null means no menu is open; held with remember, so it survives recomposition but not
    // recreation of the composition.
    var expandedMenu by remember {
        mutableStateOf<DeviceMenuState?>(null)
    }

    // Keyed on the view model, so it runs once per instance; this first load uses the default
    // argument, while resume and pull-to-refresh pass true.
    LaunchedEffect(viewModel) {
        viewModel.loadDevices()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // isCurrentTab is a key so the observer is rebuilt with the current value. Otherwise the lambda
    // would keep the value from its first composition.
    DisposableEffect(lifecycleOwner, viewModel, isCurrentTab) {
        // A newly added observer is brought up to the lifecycle's current state, so re-adding it
        // while resumed (for example when isCurrentTab turns true) delivers ON_RESUME at once and
        // triggers a reload.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isCurrentTab) {
                viewModel.loadDevices(true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on every key change or exit keeps only one observer registered at
        // a time.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Runs again whenever the message value changes; consumeToastMessage is called right after
    // showing it, so the view model can clear it and the same toast is not repeated.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.consumeToastMessage()
        }
    }

    // Closes the menu once its device is gone from the list, e.g. after a delete or refresh, so
    // the overlay never acts on a stale device; returns early when no menu is open.
    LaunchedEffect(uiState.devices, expandedMenu?.device?.id) {
        val currentMenuId = expandedMenu?.device?.id ?: return@LaunchedEffect
        if (uiState.devices.none { it.id == currentMenuId }) {
            expandedMenu = null
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundGray)
    ) {
        // The list takes precedence over loading: a refresh with devices already present keeps the
        // list and shows the pull indicator, and the centered spinner appears only when there are
        // no devices yet.
        if (uiState.hasDevices) {
            // Pulling the list down reloads it from the server.
            PullToRefreshBox(
                isRefreshing = uiState.isLoadingDevices,
                onRefresh = { viewModel.loadDevices(force = true) },
                modifier = Modifier.fillMaxSize().padding(top = 110.dp)
            ) {
            DeviceListScreen(
                devices = uiState.devices,
                onDeviceClick = onDeviceClick,
                expandedMenuDeviceId = expandedMenu?.device?.id,
                onDeviceMenuClick = { device, anchorBounds ->
                    if (device.isOwner) {
                        // Tapping the device whose menu is open closes it; any other device opens its menu
                        expandedMenu = if (expandedMenu?.device?.id != device.id) {
                            DeviceMenuState(device = device, anchorBounds = anchorBounds)
                        } else {
                            null
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
            )
            }
        } else if (uiState.isLoadingDevices) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.testTag("deviceListLoading")
                )
            }
        } else {
            DeviceEmptyScreen(
                onAddDevice = onAddDevice,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Declared after the content so it draws on top of the list, pinned to the top-end corner.
        DeviceActionBar(
            showAddAction = uiState.hasDevices,
            onAddDevice = onAddDevice,
            onNotificationClick = onMessagesClick,
            hasUnreadNotifications = hasUnreadNotifications,
            modifier = Modifier.align(Alignment.TopEnd)
        )

        // Declared after the action bar, so the scrim also covers it; each action clears the menu
        // first and then uses the device captured in menuState.
        expandedMenu?.let { menuState ->
            DeviceContextMenuOverlay(
                menuState = menuState,
                onDismiss = {
                    expandedMenu = null
                },
                onRename = {
                    expandedMenu = null
                    viewModel.showRenameDialog(menuState.device)
                },
                onShare = {
                    expandedMenu = null
                    onDeviceShare(menuState.device)
                },
                onDelete = {
                    expandedMenu = null
                    viewModel.showDeleteDialog(menuState.device)
                }
            )
        }

        if (uiState.showDeleteDialog) {
            DeleteDeviceConfirmSheet(
                onDismiss = {
                    if (!uiState.isDeletingDevice) {
                        viewModel.dismissDeleteDialog()
                    }
                },
                onConfirm = viewModel::confirmDeleteDevice,
                isProcessing = uiState.isDeletingDevice
            )
        }
    }

    // The text field is fully controlled: its value comes from uiState.renameText and each edit
    // goes through updateRenameText, so the view model holds the name that confirmRename uses.
    if (uiState.showRenameDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissRenameDialog,
            title = {
                Text(text = localized("重命名设备"))
            },
            text = {
                OutlinedTextField(
                    value = uiState.renameText,
                    onValueChange = viewModel::updateRenameText,
                    placeholder = { Text(text = localized("设备名称")) },
                    singleLine = true,
                    modifier = Modifier.testTag("deviceRenameInput")
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::confirmRename) {
                    Text(text = localized("确定"))
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissRenameDialog) {
                    Text(text = localized("取消"))
                }
            }
        )
    }
}

@Composable
private fun DeviceActionBar(
    showAddAction: Boolean,
    onAddDevice: () -> Unit,
    onNotificationClick: () -> Unit,
    hasUnreadNotifications: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .padding(top = 51.dp, end = 14.dp)
    ) {
        // The notification button is always shown; the add button appears only when devices exist.
        ActionIconButton(
            iconRes = R.drawable.ic_notification,
            unreadIconRes = R.drawable.ic_notification_unread_figma,
            contentDescription = "通知",
            onClick = onNotificationClick,
            hasUnread = hasUnreadNotifications
        )
        if (showAddAction) {
            Spacer(modifier = Modifier.size(8.dp))
            // A 48dp icon fills the whole 48dp circular button.
            ActionIconButton(
                iconRes = R.drawable.ic_manual_add_scan_action_figma,
                contentDescription = "扫码添加设备",
                onClick = onAddDevice,
                iconSize = 48.dp
            )
        }
    }
}

@Composable
private fun ActionIconButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    iconSize: Dp = 20.dp,
    unreadIconRes: Int? = null,
    hasUnread: Boolean = false
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(SurfaceWhite)
    ) {
        // The unread artwork is used only when both the flag is set and an unread resource was
        // given; otherwise the normal icon is kept.
        val displayedIconRes = if (hasUnread && unreadIconRes != null) unreadIconRes else iconRes
        Icon(
            painter = painterResource(id = displayedIconRes),
            contentDescription = if (hasUnread) {
                // The unread suffix is joined to the base text before localizing, so the combined
                // string is what gets looked up.
                localized("${contentDescription}，有未读消息")
            } else {
                localized(contentDescription)
            },
            modifier = Modifier
                .size(if (hasUnread) 48.dp else iconSize)
                .then(
                    if (hasUnread) {
                        Modifier.testTag("notificationUnreadIndicator")
                    } else {
                        Modifier
                    }
                ),
            tint = if (iconRes == R.drawable.ic_notification && !hasUnread) {
                TextPrimary
            } else {
                Color.Unspecified
            }
        )
    }
}

@Composable
private fun DeviceContextMenuOverlay(
    menuState: DeviceMenuState,
    onDismiss: () -> Unit,
    onRename: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit
) {
    val dismissInteractionSource = remember { MutableInteractionSource() }
    val density = LocalDensity.current
    // Width is picked from the current language before layout, and the same value is used for
    // positioning and sizing.
    val menuWidth = if (AppLocalizer.isEnglish()) DeviceMenuEnglishWidth else DeviceMenuWidth
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Anchor bounds are in pixels and are converted to dp so they can be compared with
        // maxWidth and maxHeight.
        val anchorLeft = density.run { menuState.anchorBounds.left.toDp() }
        val anchorTop = density.run { menuState.anchorBounds.top.toDp() }
        val anchorRight = density.run { menuState.anchorBounds.right.toDp() }
        val anchorBottom = density.run { menuState.anchorBounds.bottom.toDp() }
        // maxOf keeps the upper bound at or above the margin, so coerceIn never gets min greater
        // than max on a very narrow screen.
        val maxX = maxOf(DeviceMenuScreenMargin, maxWidth - menuWidth - DeviceMenuScreenMargin)
        // Right-aligns the menu with the anchor. With maxWidth 360dp and width 130dp, maxX is 214;
        // anchorRight 340 gives 210, kept as is, while anchorRight 100 gives -30, raised to 16.
        val preferredX = anchorRight - menuWidth
        val menuX = preferredX
            .coerceIn(DeviceMenuScreenMargin, maxX)
        val belowY = anchorBottom + DeviceMenuAnchorGap
        val maxY = maxOf(DeviceMenuScreenMargin, maxHeight - DeviceMenuHeight - DeviceMenuScreenMargin)
        // Place the menu below the anchor when it fits, otherwise above it
        val menuY = if (belowY + DeviceMenuHeight <= maxHeight - DeviceMenuScreenMargin) {
            belowY
        } else {
            (anchorTop - DeviceMenuHeight - DeviceMenuAnchorGap)
                .coerceIn(DeviceMenuScreenMargin, maxY)
        }

        // The scrim has no ripple and closes the menu on any tap; it is declared before the
        // Column, so the menu draws over it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DeviceMenuScrimColor)
                .clickable(
                    interactionSource = dismissInteractionSource,
                    indication = null,
                    onClick = onDismiss
                )
        )

        // Uses offset rather than alignment, so menuX and menuY are measured from the overlay's
        // top-left corner.
        Column(
            modifier = Modifier
                .offset(x = menuX, y = menuY)
                .width(menuWidth)
                .height(DeviceMenuHeight)
                .clip(DeviceMenuShape)
                .background(SurfaceWhite)
                .padding(start = 14.dp, top = 5.dp, end = 14.dp, bottom = 7.dp)
        ) {
            DeviceContextMenuItem(
                iconRes = R.drawable.ic_edit,
                label = localized("重命名"),
                onClick = onRename
            )
            DeviceContextMenuItem(
                iconRes = R.drawable.ic_share_device,
                label = localized("设备共享"),
                onClick = onShare
            )
            DeviceContextMenuItem(
                iconRes = R.drawable.ic_device_delete_figma,
                label = localized("删除设备"),
                onClick = onDelete
            )
        }
    }
}

@Composable
private fun DeviceContextMenuItem(
    iconRes: Int,
    label: String,
    onClick: () -> Unit
) {
    // Each item remembers its own interaction source; indication is null, so items show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = TextPrimary
        )
        Spacer(modifier = Modifier.width(12.dp))
        // Labels stay on one line and are clipped at the menu edge, which keeps each 40dp row
        // within the fixed menu height.
        Text(
            text = label,
            color = TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
    }
}
