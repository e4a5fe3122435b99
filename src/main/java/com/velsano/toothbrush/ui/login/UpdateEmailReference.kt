/*
 * Wraps an EmailLoginViewModel receiver as a one-argument function described as updateEmail taking
 * a String. invoke forwards the value and returns Unit.
 */
package com.velsano.toothbrush.ui.login

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateEmailReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        EmailLoginViewModel::class.java,
        "updateEmail",
        "updateEmail(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Any?> {
    override fun invoke(value: String): Any? {
        // A receiver of any other type throws ClassCastException here.
        return (receiver as EmailLoginViewModel).updateEmail(value)
    }
}
