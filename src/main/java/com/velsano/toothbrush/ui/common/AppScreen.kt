/*
 * Wraps screen content in a column that fills the available space, paints a background
 * (backgroundGray unless overridden) and keeps children clear of the navigation bar.
 */
package com.velsano.toothbrush.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.velsano.toothbrush.ui.theme.backgroundGray

@Composable
fun AppScreen(
    modifier: Modifier = Modifier,
    backgroundColor: Color = backgroundGray,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background comes before navigationBarsPadding, so the color also fills the area behind the
    // navigation bar while children are laid out above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
