/*
 * Error carrying an API code and a message, flagged when the message comes from the backend.
 */
package com.velsano.toothbrush.data.network

class ApiException(
    val code: String,
    override val message: String,
    /** message 是否来自后端。 */
    val isBackendMessage: Boolean = false,
) : Exception(message)
