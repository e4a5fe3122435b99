/*
 * Chooses between a sun and a moon icon for a session.
 */
package com.velsano.toothbrush.ui.device

enum class SessionIcon {
    SUN, MOON
}
