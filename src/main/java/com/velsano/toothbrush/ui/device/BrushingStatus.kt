/*
 * Marks a brushing slot as completed, missed or not yet started.
 */
package com.velsano.toothbrush.ui.device

enum class BrushingStatus {
    COMPLETED,
    MISSED,
    NOT_STARTED,
}
