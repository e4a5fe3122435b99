/*
 * Maps share-invitation status codes to statuses with Chinese and English labels, falling back to
 * the accepted flag when the code matches no entry.
 */
package com.velsano.toothbrush.ui.device

/**
 * 设备分享邀请状态。
 */
enum class DeviceShareInvitationStatus(
  val code: Int,
  val label: String,
  val englishLabel: String,
) {
  PENDING(1, "等待", "Awaiting"),
  ACCEPTED(2, "同意", "Accepted"),
  REJECTED(3, "拒绝", "Decline"),
  EXPIRED(4, "过期", "Expired"),
  ;

  companion object {
    /**
     * 从原始状态码解析分享邀请状态。
     *
     * 优先使用 status 字段；status 无法识别时回退到 accepted 标志。
     */
    fun fromRawStatus(rawStatus: Int?, accepted: Boolean?): DeviceShareInvitationStatus {
      val byStatus = entries.firstOrNull { it.code == rawStatus }
      if (byStatus != null) return byStatus
      // With a null or unmatched code, only accepted == true gives ACCEPTED; e.g. (7, true) gives
      // ACCEPTED, while (null, false) or (null, null) gives PENDING.
      return when (accepted) {
        true -> ACCEPTED
        else -> PENDING
      }
    }
  }
}
