/*
 * Shared Compose building blocks for the login and account-binding screens: headings, input rows,
 * buttons, the agreement consent line and the row of alternative sign-in icons. Every input
 * component is stateless: the caller owns the text and flags, and edits come back through
 * callbacks. LoginTextField is the single input primitive; LoginTextFieldWithClear and
 * VerificationCodeField only choose its suffix and keyboard. AgreementCheckbox turns the segments
 * built by appAgreementSegments into one annotated string and maps taps back to the segment
 * callbacks by index. OtherBindMethods is OtherLoginMethods with the social icons turned off.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsano.toothbrush.R
import com.velsano.toothbrush.i18n.AppLocalizer
import com.velsano.toothbrush.i18n.localized
import com.velsano.toothbrush.ui.common.AppPageTopBar
import com.velsano.toothbrush.ui.theme.*

private const val AgreementLinkTag = "agreement_link"
/**
 * Colour of the 1dp underline drawn under every LoginTextField.
 */
private val LoginDividerColor = Color(0xFF9D9D9D)
/**
 * Disabled text colour shared by LoginButton and GoogleLoginButton; it is the theme's TextHint.
 */
private val LoginDisabledTextColor = TextHint
private val LoginSubtitleColor = Color(0xFF6C6C6C)

/**
 * Builds a single line of agreement segments for AgreementCheckbox, so callers wrap it in a list
 * to get the lines that parameter expects. The language is chosen again on every call through
 * AppLocalizer.isEnglish(). Only the two link segments carry callbacks, so only they become
 * tappable. Plain segments get no annotation.
 */
fun appAgreementSegments(
    onNavigateToUserAgreement: () -> Unit,
    onNavigateToPrivacyPolicy: () -> Unit,
): List<com.velsano.toothbrush.ui.login.AgreementSegment> = if (AppLocalizer.isEnglish()) {
    // The English pieces carry their own spaces, so AgreementCheckbox adds none. For example,
    // "read the " ends in a space and "User Agreement" starts with a letter, and a space is not a
    // letter or digit, so the join check fails.
    listOf(
        AgreementSegment("I confirm that I have read the ", TextSecondary),
        AgreementSegment("User Agreement", LinkAccent, onNavigateToUserAgreement),
        AgreementSegment(" and agree to the ", TextSecondary),
        AgreementSegment("Privacy Agreement", LinkAccent, onNavigateToPrivacyPolicy),
        AgreementSegment(".", TextSecondary),
    )
} else {
    // In this branch every boundary between segments is a bracket character, which is not a letter
    // or digit. So although the ideographs count as letters, AgreementCheckbox never inserts a
    // space between these four segments.
    listOf(
        AgreementSegment("我已阅读并同意", TextSecondary),
        AgreementSegment("《用户协议》", LinkAccent, onNavigateToUserAgreement),
        AgreementSegment("及", TextSecondary),
        AgreementSegment("《隐私协议》", LinkAccent, onNavigateToPrivacyPolicy),
    )
}

/**
 * A 48dp white circular back button. The clip comes before background and clickable, so both the
 * fill and the press ripple are drawn inside the circle.
 */
@Composable
fun LoginBackCircleButton(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(SurfaceWhite)
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        // The arrow drawable is laid out at 14×8dp and rotated 90 degrees. Rotation applies only
        // at draw time, so layout still reserves a 14-wide, 8-tall slot centred in the box. An
        // unspecified tint keeps the drawable's own colours.
        Icon(
            painter = painterResource(R.drawable.ic_login_back_figma),
            contentDescription = localized("返回"),
            modifier = Modifier
                .size(width = 14.dp, height = 8.dp)
                .rotate(90f),
            tint = Color.Unspecified,
        )
    }
}

/**
 * Page heading in 28sp medium black; the modifier is the only layout the caller controls.
 */
@Composable
fun LoginTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier,
        color = Color.Black,
        fontSize = 28.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    )
}

/**
 * Secondary heading in 18sp using LoginSubtitleColor.
 */
@Composable
fun LoginSubtitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = LoginSubtitleColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    )
}

/**
 * A label followed by a chevron. The row only gains click handling and ripple when onClick is
 * non-null; with null it is plain display.
 */
@Composable
fun LoginRegionRow(
    text: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has a fixed 87dp by 25dp box with the text centred vertically. So the chevron
        // always starts at 87 + 15 = 102dp from the row start, whatever the label length.
        Text(
            text = text,
            modifier = Modifier
                .width(87.dp)
                .height(25.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.width(15.dp))
        // The offset moves the chevron 3dp down when drawn, without changing the row's measured
        // height.
        Icon(
            painter = painterResource(R.drawable.ic_my_row_arrow_figma),
            contentDescription = null,
            modifier = Modifier
                .size(width = 8.dp, height = 14.dp)
                .offset(y = 3.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * Single-line input whose value is owned by the caller. It is laid out as optional prefix, the
 * text field, an optional suffix, and a divider below. Each edit is cut to the effective length
 * limit before it reaches onValueChange, so the caller never receives text longer than that limit.
 */
@Composable
fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    prefix: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int? = null,
    isPassword: Boolean = false,
    passwordVisible: Boolean = true,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    inputTestTag: String? = null,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Phone fields are capped at 11 digits unless a limit is given.
    val effectiveMaxLength = maxLength ?: if (keyboardType == KeyboardType.Phone) 11 else null
    // Remembered per keyboard controller, focus manager and callback, so passing a new onImeAction
    // rebuilds the actions. Done hides the keyboard, force-clears focus, then calls onImeAction.
    // Next moves focus downward. No other IME action has a handler here, so onImeAction fires only
    // on Done.
    val keyboardActions = remember(keyboardController, focusManager, onImeAction) {
        KeyboardActions(
            onDone = {
                keyboardController?.hide()
                focusManager.clearFocus(force = true)
                onImeAction?.invoke()
            },
            onNext = {
                focusManager.moveFocus(FocusDirection.Down)
            },
        )
    }
    // Trims each edit with take, which keeps the leading characters. For example, with the Phone
    // default of 11, pasting a 13-digit string passes on only its first 11 digits. Only length is
    // limited; characters are not filtered. With no limit the text passes through unchanged.
    val onTextChange = remember(onValueChange, effectiveMaxLength) {
        { next: String ->
            onValueChange(
                effectiveMaxLength?.let(next::take) ?: next,
            )
        }
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The prefix and its 8dp gap appear together, or not at all when prefix is null.
            if (prefix != null) {
                prefix()
                Spacer(Modifier.width(8.dp))
            }
            // The weight lets the text field take whatever width is left after the prefix and
            // suffix are measured.
            BasicTextField(
                value = value,
                onValueChange = onTextChange,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (inputTestTag != null) {
                            Modifier.testTag(inputTestTag)
                        } else {
                            Modifier
                        },
                    ),
                textStyle = TextStyle(
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                ),
                keyboardActions = keyboardActions,
                singleLine = true,
                visualTransformation = if (isPassword && !passwordVisible) {
                    // Masking applies only when isPassword is true and passwordVisible is false.
                    // Because passwordVisible defaults to true, password fields show plain text
                    // unless the caller passes false. The transformation changes display only;
                    // onValueChange still receives the real text.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(TextPrimary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder follows the caller's value, not the internal text. It is
                        // drawn first in the same top-start Box, so the cursor of innerTextField
                        // sits over its beginning.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = TextPlaceholder,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 20.sp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            if (suffix != null) {
                Spacer(Modifier.width(8.dp))
                suffix()
            }
        }
        // The underline spans the full width, below the prefix and suffix as well as the text.
        HorizontalDivider(thickness = 1.dp, color = LoginDividerColor)
    }
}

/**
 * Wraps LoginTextField with a clear control that exists only while value is non-empty. Password
 * masking and IME handling are not exposed, so they keep LoginTextField's defaults.
 */
@Composable
fun LoginTextFieldWithClear(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    prefix: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int? = null,
    inputTestTag: String? = null,
) {
    LoginTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = modifier,
        prefix = prefix,
        suffix = if (value.isNotEmpty()) {
            {
                // The 24dp button calls onValueChange("") directly, skipping the length trim,
                // which an empty string never needs.
                IconButton(
                    onClick = { onValueChange("") },
                    modifier = Modifier.size(24.dp),
                ) {}
            }
        } else {
            null
        },
        keyboardType = keyboardType,
        maxLength = maxLength,
        inputTestTag = inputTestTag,
    )
}

/**
 * Numeric code input with a send-code action as its suffix. countdown only changes the label, for
 * example 30 shows "30s", and any value of 0 or below shows the localized send label. Whether the
 * label can be tapped, and its colour, follow canSendCode alone. So countdown 30 with canSendCode
 * true still calls onSendCode. No maxLength is passed and the keyboard is Number, not Phone, so
 * the code length is not limited.
 */
@Composable
fun VerificationCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    countdown: Int,
    canSendCode: Boolean,
    onSendCode: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = localized("请输入验证码"),
    actionFontSize: Int = 16,
    activeColor: Color = LinkAccent,
    inactiveColor: Color = TextPlaceholder,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
) {
    LoginTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = modifier,
        prefix = null,
        suffix = {
            Text(
                text = if (countdown > 0) "${countdown}s" else localized("获取验证码"),
                modifier = Modifier.clickable(enabled = canSendCode, onClick = onSendCode),
                color = if (canSendCode) activeColor else inactiveColor,
                fontSize = actionFontSize.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        },
        keyboardType = KeyboardType.Number,
        imeAction = imeAction,
        onImeAction = onImeAction,
    )
}

/**
 * Full-width primary button, 60dp tall by default. It is disabled while isLoading even if enabled
 * is true, and it shows "..." instead of the text so its size stays the same. All elevation states
 * are zero, so pressing does not lift it.
 */
@Composable
fun LoginButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    height: Dp = 60.dp,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(40.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = PrimaryAccent,
            contentColor = TextPrimary,
            disabledContainerColor = DisabledButton,
            disabledContentColor = LoginDisabledTextColor,
        ),
        elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
    ) {
        // An unspecified colour makes the Text take the button's content colour, so it switches to
        // LoginDisabledTextColor while disabled or loading.
        Text(
            text = if (isLoading) "..." else text,
            color = Color.Unspecified,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Outlined 56dp Google button with the same enable rule as LoginButton. The container stays white
 * when disabled, so only the text colour shows that state, and the localized label switches to its
 * in-progress wording while loading.
 */
@Composable
fun GoogleLoginButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = SurfaceWhite,
            contentColor = TextPrimary,
            disabledContainerColor = SurfaceWhite,
            disabledContentColor = LoginDisabledTextColor,
        ),
        border = BorderStroke(1.dp, Color(0xFFDADCE0)),
    ) {
        Text(
            text = localized(
                if (isLoading) "Google 登录中..." else "使用 Google 登录",
            ),
            color = Color.Unspecified,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Consent row: a circular toggle followed by multi-line rich text. The toggle calls
 * onCheckedChange with no argument, so the caller flips its own state. Taps on link segments call
 * those segments' callbacks.
 */
@Composable
fun AgreementCheckbox(
    checked: Boolean,
    onCheckedChange: () -> Unit,
    modifier: Modifier = Modifier,
    lines: List<List<com.velsano.toothbrush.ui.login.AgreementSegment>>,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The outer 20dp circle takes the state colour, and a white inner circle covers its
        // centre. Unchecked, the inner circle is 16dp, leaving a 2dp grey ring: (20 − 16) / 2.
        // Checked, it is 8dp, leaving a 6dp coloured ring.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (checked) LinkAccent else Color(0xFFBFBFBF))
                .clickable(onClick = onCheckedChange),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(if (checked) 8.dp else 16.dp)
                    .clip(CircleShape)
                    .background(SurfaceWhite),
            )
        }
        Spacer(Modifier.width(11.dp))
        // Built in step with the text on every composition. Each link's position in this list is
        // stored as its annotation, so the tap handler can find the callback.
        val linkActions = mutableListOf<() -> Unit>()
        val agreementText = buildAnnotatedString {
            // Lines are joined with a single newline; none is added before the first line.
            lines.forEachIndexed { lineIndex, line ->
                if (lineIndex > 0) append("\n")
                // Reset per line, so a space is never added across a line break.
                var previousChar: Char? = null
                line.forEach { segment ->
                    // Separate two segments that would otherwise run letters or digits together.
                    val nextChar = segment.text.firstOrNull()
                    // Adds a space only when a letter or digit would touch another. For example,
                    // segments "Read" and "Terms" become "Read Terms". The added space gets no
                    // style or annotation because start is taken after it.
                    if (previousChar?.isLetterOrDigit() == true &&
                        nextChar?.isLetterOrDigit() == true
                    ) {
                        append(" ")
                    }
                    val start = length
                    append(segment.text)
                    val end = length
                    // An empty segment keeps the previous character, so the join check looks past
                    // it; its style covers an empty range.
                    previousChar = segment.text.lastOrNull() ?: previousChar
                    addStyle(
                        SpanStyle(color = segment.color),
                        start,
                        end,
                    )
                    val onClick = segment.onClick
                    if (onClick != null) {
                        // The annotation holds the callback's index as text: the first link gets
                        // "0" and the second "1". Its range covers only the segment text.
                        addStringAnnotation(
                            tag = AgreementLinkTag,
                            annotation = linkActions.size.toString(),
                            start = start,
                            end = end,
                        )
                        linkActions += onClick
                    }
                }
            }
        }
        // Holds the latest layout from onTextLayout. It is null until the first layout, and taps
        // arriving before then are ignored.
        val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
        BasicText(
            text = agreementText,
            modifier = Modifier
                .weight(1f)
                .pointerInput(agreementText, linkActions) {
                    // Maps a tap to the character offset under it, reads the link annotation
                    // there, parses the index and calls that callback. A tap off a link, an
                    // unparsable item or an out-of-range index does nothing.
                    detectTapGestures { position ->
                        layoutResult.value?.let { result ->
                            val offset = result.getOffsetForPosition(position)
                            agreementText
                                .getStringAnnotations(AgreementLinkTag, offset, offset)
                                .firstOrNull()
                                ?.item
                                ?.toIntOrNull()
                                ?.let { index ->
                                    linkActions.getOrNull(index)?.invoke()
                                }
                        }
                    }
                },
            style = TextStyle(
                color = TextSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            onTextLayout = { layoutResult.value = it },
        )
    }
}

/**
 * Row of round sign-in icons under a localized caption, always in the order email, phone, Google,
 * Facebook, WeChat. By default only WeChat is shown. With every flag false, the function returns
 * before emitting anything, caption included.
 */
@Composable
fun OtherLoginMethods(
    modifier: Modifier = Modifier,
    showEmail: Boolean = false,
    showPhone: Boolean = false,
    showGoogle: Boolean = false,
    showFacebook: Boolean = false,
    showWeChat: Boolean = true,
    onEmailClick: () -> Unit = {},
    onPhoneClick: () -> Unit = {},
    onGoogleClick: () -> Unit = {},
    onFacebookClick: () -> Unit = {},
    onWeChatClick: () -> Unit = {},
) {
    if (!(showEmail || showPhone || showGoogle || showFacebook || showWeChat)) return

    // Icons are spaced 5dp apart when Google or Facebook is shown, otherwise 49dp. For example,
    // email plus WeChat takes 60 + 49 + 60 = 169dp, centred.
    val usesSocialAssetButtons = showGoogle || showFacebook
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = localized("其它登录方式"),
            color = TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(27.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(
                if (usesSocialAssetButtons) 5.dp else 49.dp,
                Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showEmail) {
                LoginMethodIcon(
                    iconRes = R.drawable.ic_login_email_figma,
                    contentDescription = localized("邮箱登录"),
                    iconWidth = 40.dp,
                    iconHeight = 40.dp,
                    onClick = onEmailClick,
                )
            }
            if (showPhone) {
                LoginMethodIcon(
                    iconRes = R.drawable.ic_login_phone_figma,
                    contentDescription = localized("手机号登录"),
                    iconWidth = 19.6875f.dp,
                    iconHeight = 30.dp,
                    onClick = onPhoneClick,
                )
            }
            if (showGoogle) {
                LoginMethodIcon(
                    iconRes = R.drawable.ic_login_google_other_icon_figma,
                    contentDescription = localized("Google 登录"),
                    iconWidth = 30.dp,
                    iconHeight = 30.dp,
                    onClick = onGoogleClick,
                )
            }
            if (showFacebook) {
                LoginMethodIcon(
                    iconRes = R.drawable.ic_login_facebook_other_icon_figma,
                    contentDescription = localized("Facebook 登录"),
                    iconWidth = 30.dp,
                    iconHeight = 30.dp,
                    onClick = onFacebookClick,
                )
            }
            if (showWeChat) {
                LoginMethodIcon(
                    iconRes = R.drawable.ic_login_wechat_figma,
                    contentDescription = localized("微信登录"),
                    iconWidth = 40.dp,
                    iconHeight = 40.dp,
                    onClick = onWeChatClick,
                )
            }
        }
    }
}

/**
 * Reuses OtherLoginMethods with Google, Facebook and WeChat forced off. If both showEmail and
 * showPhone are false, nothing is drawn. Otherwise the wider 49dp spacing applies.
 */
@Composable
fun OtherBindMethods(
    modifier: Modifier = Modifier,
    showEmail: Boolean = false,
    showPhone: Boolean = false,
    onEmailClick: () -> Unit = {},
    onPhoneClick: () -> Unit = {},
) {
    OtherLoginMethods(
        modifier = modifier,
        showEmail = showEmail,
        showPhone = showPhone,
        showGoogle = false,
        showFacebook = false,
        showWeChat = false,
        onEmailClick = onEmailClick,
        onPhoneClick = onPhoneClick,
    )
}

/**
 * A 60dp round button. requiredSize keeps it at 60dp even when the row's constraints are tighter.
 * The white disc is drawn behind with radius minDimension / 2, which is 30dp, and the clip keeps
 * the ripple inside it.
 */
@Composable
private fun LoginMethodIcon(
    iconRes: Int,
    contentDescription: String,
    iconWidth: Dp,
    iconHeight: Dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .requiredSize(60.dp)
            .drawBehind {
                drawCircle(
                    color = SurfaceWhite,
                    radius = size.minDimension / 2f,
                )
            }
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(width = iconWidth, height = iconHeight),
            tint = Color.Unspecified,
        )
    }
}

/**
 * Forwards title, onBack and modifier unchanged to AppPageTopBar.
 */
@Composable
fun LoginTopBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "",
) {
    AppPageTopBar(
        title = title,
        onBack = onBack,
        modifier = modifier,
    )
}
