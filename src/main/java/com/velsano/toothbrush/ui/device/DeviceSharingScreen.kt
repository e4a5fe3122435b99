/*
 * Renders the device sharing flow as a Compose screen driven by the uiState of
 * DeviceSettingsViewModel, switching among four stages: an empty placeholder, an account input, a
 * confirmation, and a paged list of shared friends. The screen collects the state, refreshes
 * sharing data when it enters composition, and turns action error messages into toasts that it
 * then consumes. Child composables get only plain values and callbacks, so each user action goes
 * back through a view model method and the screen redraws from the next state. Layout uses fixed
 * dp offsets inside Boxes, and text is picked between Chinese and English values by AppLocalizer.
 */
package com.velsano.toothbrush.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppScreen
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.primaryAccent
import com.velsano.toothbrush.ui.theme.surfaceWhite
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPlaceholder
import com.velsano.toothbrush.ui.theme.textPrimary

/**
 * Screen-specific names for theme tokens and literal colors, so the widgets below refer to roles
 * rather than raw values.
 */
private val SharingGrayText = textPlaceholder
private val SharingButtonDisabled = disabledButton
private val SharingButtonDisabledText = textHint
private val SharingAllowText = Color(0xFF808080)
private val SharingCardTitle = Color(0xFF0A0A0A)
private val SharingButtonText = textPrimary
private val SharingHandle = Color(0xFF1D1B20)
/**
 * Top offset of the search field in the input stage; the button offset below is derived from it,
 * so both move together.
 */
private val SharingInputTopPadding = 118.dp
/**
 * The button sits under the 60 dp field with a 44 dp gap: 118 + 60 + 44 = 222 dp from the top.
 */
private val SharingInputButtonTopPadding = SharingInputTopPadding + 60.dp + 44.dp
/**
 * Top content padding of the friends list, which keeps the first rows clear of the top bar drawn
 * in the same Box.
 */
private val SharingListTopPadding = 122.dp

/**
 * onBack leaves the screen only from the EMPTY and LIST stages, and onSharingAction is called only
 * after addSharingFriend reports success.
 */
@Composable
fun DeviceSharingScreen(
    viewModel: DeviceSettingsViewModel,
    onBack: () -> Unit = {},
    onSharingAction: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes the screen whenever the view model publishes a new state; every
    // branch below reads this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the view model, so sharing data is refreshed once when the screen enters
    // composition and again only if a different view model is passed in.
    LaunchedEffect(viewModel) {
        viewModel.refreshDeviceSharing()
    }

    // The effect reruns only when the message value changes; the message is handed back through
    // consumeActionErrorMessage right after the toast is shown.
    LaunchedEffect(uiState.actionErrorMessage) {
        uiState.actionErrorMessage?.let { message ->
            showLocalizedToast(context, message)
            viewModel.consumeActionErrorMessage()
        }
    }

    AppScreen(modifier = modifier) {
        Box(modifier = Modifier.fillMaxSize()) {
            DeviceSettingsTopBar(
                title = localized("设备共享"),
                onBack = {
                    // In the input and confirm steps, back resets the sharing flow instead of leaving the screen
                    if (uiState.deviceSharingStage == DeviceSharingStage.INPUT || uiState.deviceSharingStage == DeviceSharingStage.RESULT) {
                        viewModel.resetSharingFlow()
                    } else {
                        onBack()
                    }
                },
                0.dp
            )

            // The stage held in uiState decides which content is drawn under the top bar.
            when (uiState.deviceSharingStage) {
                DeviceSharingStage.EMPTY -> {
                    // Both the empty and the list stage open the input stage through
                    // showSharingInput.
                    DeviceSharingEmptyContent(
                        onAddClick = { viewModel.showSharingInput() }
                    )
                }

                DeviceSharingStage.INPUT -> {
                    // The field is fully controlled: each keystroke goes to the view model and
                    // comes back as sharingSearchQuery.
                    DeviceSharingInputContent(
                        value = uiState.sharingSearchQuery,
                        onValueChange = viewModel::updateSharingSearchQuery,
                        onNextClick = viewModel::searchSharingAccount
                    )
                }

                DeviceSharingStage.RESULT -> {
                    // A null search result becomes an empty account, which the confirmation text
                    // then replaces with its fallback wording.
                    DeviceSharingConfirmContent(
                        account = uiState.sharingSearchResult.orEmpty(),
                        deviceName = uiState.deviceName,
                        onConfirm = {
                            viewModel.addSharingFriend { success ->
                                if (success) {
                                    // Only a successful add reaches the outer callback; on failure
                                    // nothing is called here.
                                    onSharingAction()
                                }
                            }
                        }
                    )
                }

                DeviceSharingStage.LIST -> {
                    // Cancel passes the whole SharingFriend back, so the view model receives the
                    // entry that was tapped.
                    DeviceSharingListContent(
                        sharedFriends = uiState.sharingFriends,
                        hasMore = uiState.sharingHasMore,
                        isLoadingMore = uiState.isSharingLoadingMore,
                        onCancelClick = { friend -> viewModel.cancelSharingFriend(friend) },
                        onLoadMore = viewModel::loadMoreSharingFriends,
                        onAddClick = { viewModel.showSharingInput() }
                    )
                }
            }
        }
    }
}

/**
 * Empty stage: an illustration, a caption and an add button, each pinned by its own top offset
 * inside a full-size Box.
 */
@Composable
private fun DeviceSharingEmptyContent(
    onAddClick: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.img_device_sharing_empty_figma),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 194.dp)
                .size(263.dp)
        )

        // Caption at 460 dp, just below the 263 dp image that starts at 194 dp (194 + 263 = 457).
        Text(
            text = localized("暂无共享好友"),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 460.dp),
            color = SharingGrayText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )

        // The add button sits at 464 + 200 = 664 dp from the top, below the caption.
        SharingPrimaryButton(
            text = localized("添加共享好友"),
            enabled = true,
            leadingPlus = true,
            onClick = onAddClick,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 464.dp + 200.dp)
        )
    }
}

/**
 * Input stage: a search field and a Next button whose offsets both come from
 * SharingInputTopPadding.
 */
@Composable
private fun DeviceSharingInputContent(
    value: String,
    onValueChange: (String) -> Unit,
    onNextClick: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        SharingSearchField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = SharingInputTopPadding)
        )

        // Next is enabled only when the text has a non-whitespace character: "  " keeps the button
        // disabled even though the field is not empty.
        SharingPrimaryButton(
            text = localized("下一步"),
            enabled = value.trim().isNotEmpty(),
            onClick = onNextClick,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = SharingInputButtonTopPadding)
        )
    }
}

/**
 * Confirmation stage: the found account under an avatar, a summary of what sharing grants, and a
 * single confirm button.
 */
@Composable
private fun DeviceSharingConfirmContent(
    account: String,
    deviceName: String,
    onConfirm: () -> Unit
) {
    val confirmationText = deviceSharingConfirmationText(deviceName, account)

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.ic_device_sharing_avatar_figma),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 110.dp)
                .size(100.dp)
        )

        // The account is shown as passed in; when it is empty this line is blank while the summary
        // below still shows the fallback wording.
        Text(
            text = account,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 238.dp),
            color = SharingGrayText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )

        Text(
            text = confirmationText,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(
                    top = 295.dp,
                    start = 48.dp,
                    end = 48.dp
                ),
            color = SharingAllowText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp
        )

        // Confirm button at 544 + 124 = 668 dp from the top, always enabled.
        SharingPrimaryButton(
            text = localized("确定"),
            enabled = true,
            onClick = onConfirm,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 544.dp + 124.dp)
        )
    }
}

/**
 * Builds the confirmation paragraph in both languages and lets AppLocalizer pick one; blank inputs
 * are replaced by fallback wording, so neither bracket is ever empty.
 */
private fun deviceSharingConfirmationText(deviceName: String, account: String): String {
    val safeDeviceName = deviceName.ifBlank { "儿童牙刷" }
    val safeAccount = account.ifBlank { "B 的手机号 / 邮箱" }
    // The default device name has a fixed English wording; custom names are shown as they are
    val englishDeviceName = if (safeDeviceName == "儿童牙刷") "children's toothbrush" else safeDeviceName
    // The Chinese text puts three line breaks between sections and the English two, so spacing
    // differs by language.
    return AppLocalizer.localize(
        value = "您即将共享设备【$safeDeviceName】给好友【$safeAccount】。\n\n\n共享后，好友将：\n1.查看该设备的所有刷牙数据\n2.远程控制该设备\n\n\n共享后，您可随时取消共享。",
        englishValue = "You are about to share the device [$englishDeviceName] with your friend [$safeAccount].\n\nAfter sharing, friends will:\n1. View all brushing data of the device;\n2. Remotely control the device;\n\nAfter sharing, you can cancel sharing at any time."
    )
}

/**
 * List stage: a title, one card per friend, an optional paging footer, then an add entry, all in
 * one LazyColumn so they scroll together.
 */
@Composable
private fun DeviceSharingListContent(
    sharedFriends: List<SharingFriend>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onCancelClick: (SharingFriend) -> Unit,
    onLoadMore: () -> Unit,
    onAddClick: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 19.dp, top = SharingListTopPadding, end = 0.dp, bottom = 40.dp)
    ) {
        item {
            SharingSectionTitle(text = localized("共享好友"))
            Spacer(modifier = Modifier.height(29.dp))
        }
        // Key falls back from invitation id to user id to account
        itemsIndexed(sharedFriends, key = { _, friend -> friend.invitationId.ifBlank { friend.userId.ifBlank { friend.account } } }) { _, friend ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .width(340.dp)
                    .padding(bottom = 16.dp)
            ) {
                // Each card's cancel callback captures its own friend, so onCancelClick receives
                // the entry whose button was pressed.
                SharedFriendCard(
                    account = friend.account,
                    status = friend.status,
                    sharedAtText = friend.sharedAtText,
                    onCancelClick = { onCancelClick(friend) }
                )
            }
        }
        // The footer stays while more pages remain or a load is still running, so the spinner
        // keeps showing until the last load ends even after hasMore turns false.
        if (hasMore || isLoadingMore) {
            item {
                // LazyColumn composes this item only when it nears the viewport, so scrolling to
                // the end starts loading; the keys restart the effect when a page arrives (size
                // grows) or hasMore flips, and the guard skips the call while a load runs.
                // Example: with 20 friends and hasMore true, the footer appears and onLoadMore
                // runs; when the list grows to 40 the effect runs again while the footer is still
                // composed.
                LaunchedEffect(sharedFriends.size, hasMore) {
                    if (hasMore && !isLoadingMore) {
                        onLoadMore()
                    }
                }
                DeviceSharingPaginationFooter(isLoading = isLoadingMore)
            }
        }
        // The add entry is always the last item, after the friends and the footer.
        item {
            Spacer(modifier = Modifier.height(12.dp))
            SharingSectionTitle(text = localized("去共享"))
            Spacer(modifier = Modifier.height(29.dp))
            FriendRowCard(
                account = localized("ino好友账号（手机号）"),
                onClick = onAddClick
            )
        }
    }
}

/**
 * Footer holding a 24 dp spinner while loading; otherwise only the 12 dp vertical padding remains
 * as blank space.
 */
@Composable
private fun DeviceSharingPaginationFooter(isLoading: Boolean) {
    Box(
        modifier = Modifier
            .width(340.dp)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = textPrimary
            )
        }
    }
}

/**
 * Pill-shaped single-line input with a two-part search icon and a placeholder; the
 * deviceSharingSearchField tag lets UI tests find it.
 */
@Composable
private fun SharingSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .testTag("deviceSharingSearchField")
            .width(340.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(Color.White)
            .padding(start = 18.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The search icon is two drawables layered in a 20 dp box and placed by fractional
        // paddings.
        Box(modifier = Modifier.size(20.dp)) {
            Image(
                painter = painterResource(id = R.drawable.ic_device_sharing_search_part1_figma),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 0.21f.dp, top = 0.17f.dp)
                    .size(15.81f.dp)
            )
            Image(
                painter = painterResource(id = R.drawable.ic_device_sharing_search_part2_figma),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 12.62f.dp, top = 12.58f.dp)
                    .size(7.22f.dp)
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = SharingGrayText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isEmpty()) {
                    // The placeholder shows only while the value is exactly empty, so
                    // whitespace-only input hides it.
                    Text(
                        text = localized("请输入手机号/邮箱/ID"),
                        color = SharingGrayText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp
                    )
                }
                innerTextField()
            }
        )
    }
}

/**
 * Shared 340 by 60 dp pill button. When disabled it switches to the disabled colors and ignores
 * clicks; indication = null means presses draw no ripple in either state.
 */
@Composable
private fun SharingPrimaryButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingPlus: Boolean = false
) {
    // Remembered so the same interaction source is reused across recompositions of this button.
    val source = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .width(340.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(40.dp))
            .background(if (enabled) primaryAccent else SharingButtonDisabled)
            .clickable(
                enabled = enabled,
                interactionSource = source,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // In the code shown, the plus icon and its 12 dp gap are used only by the add button
            // of the empty stage.
            if (leadingPlus) {
                Image(
                    painter = painterResource(id = R.drawable.ic_device_sharing_plus_figma),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
            }
            Text(
                text = text,
                color = if (enabled) SharingButtonText else SharingButtonDisabledText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * Section heading whose box width is fixed per language, 132 dp in English and 87 dp otherwise,
 * with the text kept to one unwrapped line.
 */
@Composable
private fun SharingSectionTitle(text: String, modifier: Modifier = Modifier) {
    val textWidth = if (AppLocalizer.isEnglish()) 132.dp else 87.dp
    Box(
        modifier = modifier
            .width(textWidth)
            .height(30.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Accent bar drawn under the lower part of the title
        Box(
            modifier = Modifier
                .padding(top = 21.dp)
                .width(66.dp)
                .height(9.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(primaryAccent)
                .align(Alignment.TopStart)
        )
        // Drawn after the bar, so the text paints over it; the bar starts 21 dp down in the 30 dp
        // box and fills its lowest 9 dp.
        Text(
            text = text,
            modifier = Modifier
                .padding(start = 2.dp)
                .align(Alignment.TopStart),
            color = Color(0xFF000000),
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            maxLines = 1,
            softWrap = false
        )
    }
}

/**
 * Card for one shared friend: a 123 dp background inside a 143 dp box, leaving 20 dp blank below,
 * with avatar, title, status line and cancel button placed by fixed start and top offsets.
 */
@Composable
private fun SharedFriendCard(
    account: String,
    status: DeviceShareInvitationStatus,
    sharedAtText: String,
    onCancelClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .width(340.dp)
            .height(143.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(123.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 31.dp, bottomEnd = 31.dp, bottomStart = 31.dp))
                .background(surfaceWhite)
        )

        Image(
            painter = painterResource(id = R.drawable.ic_device_sharing_avatar_figma),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp, top = 37.dp)
                .size(50.dp)
        )

        // Title line that puts the account into a localized "Share to" phrase.
        Text(
            text = AppLocalizer.localize(
                value = "共享至 $account",
                englishValue = "Share to $account"
            ),
            modifier = Modifier.padding(start = 63.dp, top = 10.dp),
            color = SharingCardTitle,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp
        )

        Text(
            text = buildSharingStatusText(sharedAtText, status),
            modifier = Modifier.padding(start = 63.dp, top = 69.dp),
            color = SharingGrayText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )

        // The cancel button spans 220 to 330 dp horizontally inside the 340 dp card and is always
        // clickable.
        Box(
            modifier = Modifier
                .padding(start = 220.dp, top = 37.dp)
                .width(110.dp)
                .height(45.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(SharingButtonDisabled)
                .clickable(onClick = onCancelClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = localized("取消共享"),
                color = SharingButtonText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * Joins an optional shared-at prefix with the status label in the current language. Example in
 * English: sharedAtText "T" gives "T shared  " followed by status.englishLabel, while a blank
 * sharedAtText yields the label alone.
 */
private fun buildSharingStatusText(sharedAtText: String, status: DeviceShareInvitationStatus): String {
    val prefix = if (sharedAtText.isBlank()) "" else AppLocalizer.localize(
        value = "${sharedAtText}共享  ",
        englishValue = "$sharedAtText shared  "
    )
    return prefix + AppLocalizer.localize(status.label, status.englishLabel)
}

/**
 * Tappable row with an avatar, a text that takes the remaining width through weight(1f), and an
 * arrow pushed to the end.
 */
@Composable
private fun FriendRowCard(
    account: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .width(340.dp)
            .height(70.dp)
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 31.dp, bottomEnd = 31.dp, bottomStart = 31.dp))
            .background(surfaceWhite)
            .clickable(onClick = onClick)
            .padding(start = 4.dp, end = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_device_sharing_avatar_figma),
            contentDescription = null,
            modifier = Modifier.size(50.dp)
        )
        Text(
            text = account,
            modifier = Modifier
                .padding(start = 11.dp)
                .weight(1f),
            color = SharingGrayText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp
        )
        // The arrow drawable is rotated by -90 degrees, a quarter turn counter-clockwise.
        Image(
            painter = painterResource(id = R.drawable.ic_device_sharing_row_arrow_figma),
            contentDescription = null,
            modifier = Modifier
                .width(14.dp)
                .height(8.dp)
                .rotate(-90f)
        )
    }
}
