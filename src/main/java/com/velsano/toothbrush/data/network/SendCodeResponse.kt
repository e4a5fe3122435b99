/*
 * Reply to a verification code request, holding timeout and resend values.
 */
package com.velsano.toothbrush.data.network

data class SendCodeResponse(
    val timeout: Int = 0,
    val resend: Int = 0
)
