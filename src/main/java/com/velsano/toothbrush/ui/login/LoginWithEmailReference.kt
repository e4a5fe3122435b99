/*
 * Wraps an EmailLoginViewModel receiver as a zero-argument function whose reflection metadata
 * names loginWithEmail. invoke runs that method and returns Unit.
 */
package com.velsano.toothbrush.ui.login

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class LoginWithEmailReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        EmailLoginViewModel::class.java,
        "loginWithEmail",
        "loginWithEmail()V",
        0,
    ),
    Function0<Any?> {
    override fun invoke(): Any? {
        // A receiver of any other type throws ClassCastException here.
        return (receiver as EmailLoginViewModel).loginWithEmail()
    }
}
