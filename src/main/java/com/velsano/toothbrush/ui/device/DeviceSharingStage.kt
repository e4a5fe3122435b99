package com.velsano.toothbrush.ui.device

// 设备分享页的阶段：无成员 / 输入 / 邀请结果 / 已授权列表。
enum class DeviceSharingStage {
  EMPTY,
  INPUT,
  RESULT,
  LIST,
}
