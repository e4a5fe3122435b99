/*
 * ARGB colour constants that screens read directly. The lower-case aliases in ColorAliases refer
 * to these same values.
 */
package com.velsano.toothbrush.ui.theme

import androidx.compose.ui.graphics.Color

// The app's shared colours.
val BackgroundGray = Color(0xFFF5F5F5)
val SurfaceWhite = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF1F1F1F)
val TextSecondary = Color(0xFF666666)
val TextHint = Color(0xFF999999)
val TextPlaceholder = Color(0xFFBBBBBB)
val PrimaryAccent = Color(0xFFE2FB7B)
val DisabledButton = Color(0xFFE5E5E5)
val LinkAccent = Color(0xFF7FB800)
val PrimaryPurple = Color(0xFF7B61FF)
val CategoryIconBg = Color(0xFFF0EDFF)
/**
 * This has the same value as PrimaryAccent but is a separate constant, so changing one leaves the
 * other as it is.
 */
val CategoryChipSelectedBg = Color(0xFFE2FB7B)
val CalendarEmptyBg = Color(0xFFF1F1F1)
val AvatarBorderGreen = Color(0xFFAFE514)
