/*
 * Server response envelope that carries a payload and derives a success flag and a readable error
 * message.
 */
package com.velsano.toothbrush.data.network

data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val state: String = "",
    val errCode: String = "",
    val msg: String = "",
    val data: T? = null,
    val requestId: String = ""
) {
    /**
     * Either marker is enough, so state "OK" with a code of 0 still counts as success.
     */
    val isSuccess: Boolean
        get() = state == "OK" || code == 200

    val errorMessage: String
        get() = msg.ifEmpty { message }
}
