/*
 * Ties each avatar scene to a fixed list of raw Lottie animation resource IDs, and each scene
 * lists at least one.
 */
package com.velsano.toothbrush.ui.device

import com.velsano.toothbrush.R

internal enum class DeviceAvatarScene(val animationResIds: List<Int>) {
    COMPLETED(
        listOf(
            R.raw.device_avatar_1_lottie,
            R.raw.device_avatar_3_lottie,
            R.raw.device_avatar_9_lottie
        )
    ),
    WARNING(
        listOf(
            R.raw.device_avatar_14_lottie,
            R.raw.device_avatar_15_lottie,
            R.raw.device_avatar_19_lottie
        )
    ),
    FAILURE(
        listOf(
            R.raw.device_avatar_23_lottie,
            R.raw.device_avatar_27_lottie
        )
    ),
    /**
     * NO_DATA's single resource is also the last entry in COMPLETED's list.
     */
    NO_DATA(
        listOf(R.raw.device_avatar_9_lottie)
    )
}
