package com.velsano.toothbrush.ui.device

// 共享牙刷：两个 tab 的切换类型
enum class SharedDeviceTab { SHARE, ACCEPT }
