package com.velsano.toothbrush.ui.my

import androidx.compose.runtime.Composable

/**
 * 正文占位区，当前为空。
 */
internal val legalContentPlaceholder: @Composable () -> Unit = { }
