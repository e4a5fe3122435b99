/*
 * Exception for failures while joining the device AP or waiting for internet, carrying a display
 * message and an optional cause.
 */
package com.velsano.toothbrush.data.provisioning

class WifiConnectionException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
