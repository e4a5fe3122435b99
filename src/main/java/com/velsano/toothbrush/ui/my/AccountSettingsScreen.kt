/*
 * Shows the account settings page from the state of MyPageViewModel and sends each row tap either
 * to the view model or to a navigation callback. The chosen login region decides which rows
 * appear. For a new avatar, the picker sheet starts either the camera (checking permission and
 * preparing a FileProvider URI first) or the photo picker. The chosen image is decoded off the
 * main thread into an ARGB_8888 bitmap and held until the crop screen confirms. The cropped result
 * is then written as a PNG in the cache, checked against the 2MB cap and passed to updateAvatar.
 */
package com.velsano.toothbrush.ui.my

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.showLocalizedToast
import com.velsano.toothbrush.ui.login.LoginRegion
import com.velsano.toothbrush.ui.theme.backgroundGray
import com.velsano.toothbrush.ui.theme.disabledButton
import com.velsano.toothbrush.ui.theme.textHint
import com.velsano.toothbrush.ui.theme.textPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 裁剪后头像文件的大小上限（2MB）。 */
private const val MAX_AVATAR_BYTES = 2 * 1024 * 1024

/**
 * Every navigation callback defaults to a no-op, and the region defaults to MainlandChina, so
 * callers only pass the actions they support.
 */
@Composable
fun AccountSettingsScreen(
    viewModel: MyPageViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPhoneNumber: () -> Unit = {},
    onEmail: () -> Unit = {},
    onThirdPartyAccounts: () -> Unit = {},
    onChangePassword: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
    onLogout: () -> Unit = {},
    selectedRegion: LoginRegion = LoginRegion.MainlandChina,
) {
    val state by viewModel.uiState.collectAsState()
    val user = state.user
    // MainlandChina shows birthday, gender and phone but hides email and change-password; every
    // other region shows the reverse set.
    val showProfileDetails = selectedRegion == LoginRegion.MainlandChina
    val showPhoneSettings = selectedRegion == LoginRegion.MainlandChina
    val showEmailSettings = selectedRegion != LoginRegion.MainlandChina
    val showChangePassword = selectedRegion != LoginRegion.MainlandChina
    val showAccountBindingSettings = showPhoneSettings || showEmailSettings
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The bitmap uses plain remember because a Bitmap cannot go into saved state, so a pending
    // crop is lost if the screen is recreated. The camera URI uses rememberSaveable, since Uri is
    // Parcelable, so it survives while the camera app is in front.
    val pendingCropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let {
            // A null result means loadAvatarBitmapForCrop has already shown an error toast, so the
            // crop screen simply does not open.
            scope.launch {
                loadAvatarBitmapForCrop(context, it, "读取图片失败")?.let { bitmap ->
                    pendingCropBitmap.value = bitmap
                }
            }
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingCameraUri.value
        // A cancelled capture or a lost URI clears the pending URI and does not try to decode.
        if (!success || uri == null) {
            pendingCameraUri.value = null
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            loadAvatarBitmapForCrop(context, uri, "读取相机照片失败")?.let { bitmap ->
                pendingCropBitmap.value = bitmap
                // The pending URI is cleared only after a successful decode; if decoding fails it
                // stays set until the next capture replaces it.
                pendingCameraUri.value = null
            }
        }
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            context.showLocalizedToast("请先授权相机权限")
            return@rememberLauncherForActivityResult
        }
        // Once permission is granted, this follows the same capture path that
        // launchCameraWithPermissionCheck takes when permission is already held.
        launchCameraCapture(
            context = context,
            launch = { uri -> cameraLauncher.launch(uri) },
            onUriCreated = { uri -> pendingCameraUri.value = uri },
        )
    }

    // The effect is keyed on the toast text, and clearToast resets it so that the same message
    // posted again starts the effect once more.
    LaunchedEffect(state.toast) {
        val msg = state.toast ?: return@LaunchedEffect
        context.showLocalizedToast(msg)
        viewModel.clearToast()
    }

    Box(modifier = modifier.fillMaxSize().background(backgroundGray)) {
        Column(modifier = Modifier.fillMaxSize()) {
            MyTopBar(title = localized("账号设置"), onBack = onBack)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp),
            ) {
                Spacer(Modifier.height(18.dp))

                // 账号 ID 卡片
                SettingsCard {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(localized("ID账号"), color = textPrimary, fontSize = 16.sp)
                        Spacer(Modifier.weight(1f))
                        Text(user.id, color = textHint, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.width(16.dp))
                        Icon(
                            painter = painterResource(R.drawable.ic_copy),
                            contentDescription = localized("复制 ID"),
                            modifier = Modifier
                                .size(20.dp)
                                .clickable {
                                    // The raw id string goes to the clipboard, and the view model
                                    // is then told so it can react, for example with its own
                                    // toast.
                                    clipboardManager.setText(AnnotatedString(user.id))
                                    viewModel.notifyAccountIdCopied()
                                },
                            tint = Color.Unspecified,
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))

                // 基本信息卡片
                SettingsCard {
                    // The avatar row shows a 36dp preview in place of a text value, so AccountRow
                    // takes its trailing branch.
                    AccountRow(localized("设置头像"), trailing = { AvatarPreview(user.avatarUri, Modifier.size(36.dp)) }) { viewModel.showAvatarPicker() }
                    AccountRow(localized("设置昵称"), user.nickname) { viewModel.showNicknameEdit() }
                    if (showProfileDetails) {
                        // An empty birthday or an empty gender label falls back to a localized
                        // "not set" text.
                        AccountRow(localized("生日信息"), user.birthday.ifEmpty { localized("未设置") }) { viewModel.showBirthdayPicker() }
                        val genderDisplay = user.gender.toLocalizedGenderLabel()
                        AccountRow(localized("性别"), genderDisplay.ifEmpty { localized("未设置") }) { viewModel.showGenderPicker() }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // 账号绑定卡片
                if (showAccountBindingSettings) {
                    SettingsCard {
                        if (showPhoneSettings) {
                            AccountRow(localized("手机号"), user.phone.ifEmpty { localized("未绑定") }, onClick = onPhoneNumber)
                        }
                        if (showEmailSettings) {
                            AccountRow(localized("邮箱"), user.email.ifEmpty { localized("未绑定") }, onClick = onEmail)
                        }
                        // The third-party row has no value and appears whenever the binding card
                        // is shown.
                        AccountRow(localized("第三方账号"), onClick = onThirdPartyAccounts)
                    }
                    Spacer(Modifier.height(18.dp))
                }

                // 安全卡片
                SettingsCard {
                    if (showChangePassword) {
                        AccountRow(localized("修改密码"), onClick = onChangePassword)
                    }
                    AccountRow(localized("删除账号"), onClick = onDeleteAccount)
                }

                Spacer(Modifier.height(18.dp))
            }

            // 退出按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 18.dp, vertical = 12.dp)
                    .height(60.dp)
                    .clip(RoundedCornerShape(40.dp))
                    .background(disabledButton)
                    .clickable { onLogout() },
                contentAlignment = Alignment.Center,
            ) {
                Text(localized("退出登录"), color = textHint, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            }
        }

        // The sheet, the dialogs and the crop screen are drawn after the Column inside the same
        // Box, so they cover the page while their flags are set.
        if (state.showAvatarPicker) {
            AvatarPickerBottomSheet(
                onCamera = {
                    viewModel.onAvatarFromCamera()
                    launchCameraWithPermissionCheck(
                        context = context,
                        cameraLauncher = cameraLauncher,
                        cameraPermissionLauncher = cameraPermissionLauncher,
                        pendingCameraUri = pendingCameraUri,
                    )
                },
                onGallery = {
                    viewModel.onAvatarFromGallery()
                    galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onDismiss = viewModel::hideAvatarPicker,
            )
        }

        if (state.showNicknameEdit) {
            NicknameEditDialog(
                value = state.nicknameInput,
                onValueChange = viewModel::onNicknameInputChange,
                onConfirm = viewModel::confirmNickname,
                onDismiss = viewModel::hideNicknameEdit,
            )
        }

        if (state.showBirthdayPicker) {
            BirthdayPickerDialog(
                onConfirm = viewModel::confirmBirthday,
                onDismiss = viewModel::hideBirthdayPicker,
                initialYear = user.birthday.split("-").getOrNull(0)?.toIntOrNull(),
                initialMonth = user.birthday.split("-").getOrNull(1)?.toIntOrNull(),
                initialDay = user.birthday.split("-").getOrNull(2)?.toIntOrNull(),
            )
        }

        if (state.showGenderPicker) {
            GenderPickerDialog(
                currentGender = user.gender,
                onConfirm = viewModel::confirmGender,
                onDismiss = viewModel::hideGenderPicker,
            )
        }

        // The crop screen is drawn last, on top of everything else. Confirm clears the pending
        // bitmap before saving starts, so the crop screen closes at once.
        pendingCropBitmap.value?.let { sourceBitmap ->
            AvatarCropScreen(
                sourceBitmap = sourceBitmap,
                onBack = { pendingCropBitmap.value = null },
                onConfirm = { croppedBitmap ->
                    pendingCropBitmap.value = null
                    // 关闭裁剪页后保存并提交裁剪结果
                    scope.launch {
                        // This runs in the composition's scope, so leaving the screen cancels a
                        // save that is still in progress.
                        submitCroppedAvatar(context, croppedBitmap, viewModel)
                    }
                },
            )
        }
    }
}

/**
 * When the camera permission is held, capture starts at once. Otherwise only the permission
 * request is launched, and its result callback finishes the capture.
 */
private fun launchCameraWithPermissionCheck(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
) {
    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    if (hasPermission) {
        launchCameraCapture(
            context = context,
            launch = { uri -> cameraLauncher.launch(uri) },
            onUriCreated = { uri -> pendingCameraUri.value = uri },
        )
    } else {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * The gray circle is the placeholder. A null or blank URI leaves it empty; otherwise Coil loads
 * the image to fill it.
 */
@Composable
private fun AvatarPreview(avatarUri: String?, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(disabledButton),
        contentAlignment = Alignment.Center,
    ) {
        if (!avatarUri.isNullOrBlank()) {
            AsyncImage(
                model = avatarUri,
                contentDescription = localized("头像预览"),
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * A trailing composable takes precedence over value, and value is shown only when it is not empty.
 * The arrow is drawn in every case.
 */
@Composable
private fun AccountRow(
    label: String,
    value: String = "",
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 16.sp)
        if (trailing != null) {
            trailing()
            Spacer(Modifier.width(14.dp))
        } else if (value.isNotEmpty()) {
            Text(value, color = textHint, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(12.dp))
        }
        Icon(
            painter = painterResource(R.drawable.ic_my_row_arrow_figma),
            contentDescription = null,
            modifier = Modifier.size(width = 8.dp, height = 14.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * The URI is stored through onUriCreated before launch, so the TakePicture result callback can
 * read it. If creating the URI throws, for example because the FileProvider authority is not
 * configured, the camera is not opened and a toast is shown.
 */
private fun launchCameraCapture(
    context: Context,
    launch: (Uri) -> Unit,
    onUriCreated: (Uri) -> Unit,
) {
    runCatching { createAvatarCaptureUri(context) }
        .onSuccess { uri ->
            onUriCreated(uri)
            launch(uri)
        }
        .onFailure {
            context.showLocalizedToast("打开相机失败")
        }
}

/**
 * 从相册/相机 Uri 解码为裁剪用 [Bitmap]，失败时提示并返回 null。
 * @param errorMessage 用户可见错误文案
 */
internal suspend fun loadAvatarBitmapForCrop(
    context: Context,
    uri: Uri,
    errorMessage: String,
): Bitmap? =
    runCatching {
        // Decoding runs on the IO dispatcher. Any exception from decoding or conversion is caught
        // by runCatching, and the toast is shown after the call has returned to the caller's
        // context.
        withContext(Dispatchers.IO) {
            decodeBitmap(context, uri).toAvatarCropSourceBitmap()
        }
    }.onFailure {
        context.showLocalizedToast(errorMessage)
    }.getOrNull()

/**
 * 裁剪完成后在 IO 线程写入临时文件，检查体积上限后提交给 [MyPageViewModel.updateAvatar]。
 */
internal suspend fun submitCroppedAvatar(
    context: Context,
    croppedBitmap: Bitmap,
    viewModel: MyPageViewModel,
) {
    // Any failure in writing the file or in the size check reaches the same onFailure. The size
    // check throws IllegalStateException with its message, and onFailure picks the toast by
    // comparing that message text, so the two strings must stay identical.
    runCatching {
        withContext(Dispatchers.IO) {
            croppedBitmap.toAvatarTempFile(context)
        }
    }.mapCatching { file ->
        check(file.length() <= MAX_AVATAR_BYTES) { "头像文件不能超过2MB" }
        file to Uri.fromFile(file).toString()
    }.onSuccess { (file, uri) ->
        viewModel.updateAvatar(file, uri)
    }.onFailure { e ->
        if (e.message == "头像文件不能超过2MB") {
            context.showLocalizedToast("头像文件不能超过2MB")
        } else {
            context.showLocalizedToast("保存裁剪图片失败")
        }
    }
}

/**
 * From API 28 onward, ImageDecoder is told to use a software allocator, so the pixels stay
 * readable by the CPU for cropping and copying. Older releases fall back to the deprecated
 * MediaStore helper.
 */
private fun decodeBitmap(context: Context, uri: Uri): Bitmap =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
    }

/**
 * The crop source is always ARGB_8888. A bitmap already in that format and not recycled is reused
 * as is; any other is copied into an immutable ARGB_8888 bitmap.
 */
private fun Bitmap.toAvatarCropSourceBitmap(): Bitmap =
    if (config == Bitmap.Config.ARGB_8888 && !isRecycled) {
        this
    } else {
        copy(Bitmap.Config.ARGB_8888, false)
    }

private fun createAvatarCaptureUri(context: Context): Uri {
    // Photos go in an avatar_capture subfolder of the cache. mkdirs is harmless if the folder
    // already exists, and the file itself is left for the camera app to write.
    val captureDir = File(context.cacheDir, "avatar_capture").apply { mkdirs() }
    val captureFile = File(captureDir, "avatar_${System.currentTimeMillis()}.jpg")
    // The authority must match a FileProvider declared as "<package>.fileprovider" that covers
    // this cache path; otherwise getUriForFile throws, and launchCameraCapture turns that into a
    // toast.
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        captureFile,
    )
}

private fun Bitmap.toAvatarTempFile(context: Context): File {
    // Names carry a millisecond timestamp, so repeated saves normally get new files, and the view
    // model receives a fresh path each time.
    val file = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.png")
    // PNG is lossless and ignores the quality value of 100, so the file size depends only on the
    // bitmap's size and content. This is why submitCroppedAvatar checks the size after writing.
    file.outputStream().use { output ->
        compress(Bitmap.CompressFormat.PNG, 100, output)
    }
    return file
}
