/*
 * Names six firmware states, running from up to date through download to success or failure.
 */
package com.velsano.toothbrush.ui.device

enum class FirmwareState {
    UP_TO_DATE,
    NEW_VERSION,
    DOWNLOADING,
    DOWNLOAD_COMPLETE,
    SUCCESS_RECONNECT,
    FAILED
}
