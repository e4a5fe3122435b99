/*
 * Request body pairing a task length in days with a reward string.
 */
package com.velsano.toothbrush.data.provisioning

data class ToothbrushTaskCreateRequest(
    val days: Int,
    val reward: String
)
