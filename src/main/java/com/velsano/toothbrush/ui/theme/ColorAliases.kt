package com.velsano.toothbrush.ui.theme

import androidx.compose.ui.graphics.Color

// The screens import the shared colours under two spellings: the lower-case names are the same
// colours (kept in their own file so that the JVM getters do not clash).
val backgroundGray = BackgroundGray
val surfaceWhite = SurfaceWhite
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textHint = TextHint
val textPlaceholder = TextPlaceholder
val primaryAccent = PrimaryAccent
val disabledButton = DisabledButton
val linkAccent = LinkAccent
val dividerColor = Color(0xFFE0E0E0)
val bottomNavActive = TextPrimary
val bottomNavInactive = TextHint
val highlightYellow = Color(0xFFFFF3B0)
