/*
 * Three volume settings, ordered from mute to high by declaration.
 */
package com.velsano.toothbrush.ui.device

enum class VolumeLevel {
    MUTE,
    STANDARD,
    HIGH
}
