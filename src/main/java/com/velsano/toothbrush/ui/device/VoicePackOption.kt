/*
 * The canonical key is computed once at construction and excluded from equals.
 */
package com.velsano.toothbrush.ui.device

data class VoicePackOption(
    val key: String,
    val title: String
) {
    val normalizedKey: String = key.toCanonicalVoicePackKey()
}
