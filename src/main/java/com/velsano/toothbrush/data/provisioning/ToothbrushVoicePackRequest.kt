package com.velsano.toothbrush.data.provisioning

/**
 * Serialised as {"key": "<voice pack key>"}.
 */
data class ToothbrushVoicePackRequest(
    val key: String
)
