package com.velsano.toothbrush.data.provisioning

/**
 * Raised when UDP communication with the device fails even after all retry attempts.
 *
 * [requestWasSent] indicates whether at least one of the attempts actually
 * sent a request over the UDP channel.
 */
class UdpCommunicationException(
    message: String,
    cause: Throwable? = null,
    val requestWasSent: Boolean = false
) : Exception(message, cause)
