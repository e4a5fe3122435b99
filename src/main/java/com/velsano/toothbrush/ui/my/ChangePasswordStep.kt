/*
 * Lists the two password-change stages; ChangePasswordUiState starts at VERIFY_IDENTITY.
 */
package com.velsano.toothbrush.ui.my

// [中文说明] 表示变更密码流程中的固定取值。
enum class ChangePasswordStep {
    VERIFY_IDENTITY,
    SET_NEW_PASSWORD
}
