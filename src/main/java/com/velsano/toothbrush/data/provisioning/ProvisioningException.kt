/*
 * Provisioning failure carrying a message and optionally the underlying cause for its stack trace.
 */
package com.velsano.toothbrush.data.provisioning

class ProvisioningException(message: String, cause: Throwable? = null) : Exception(message, cause)
