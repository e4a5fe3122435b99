/*
 * Names the verify-email and set-password stages, declared in that order.
 */
package com.velsano.toothbrush.ui.login

enum class EmailRegisterStep {
    VERIFY_EMAIL,
    SET_PASSWORD,
}
