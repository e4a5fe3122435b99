/*
 * Three scan states: not authorized, scanning, or found.
 */
package com.velsano.toothbrush.ui.device

enum class ScanPermissionState {
    NOT_AUTHORIZED, SCANNING, FOUND
}
