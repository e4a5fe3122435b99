/*
 * Two paste-dispensing modes, each pairing a display label with a longer description.
 */
package com.velsano.toothbrush.ui.device

enum class PasteMode(val label: String, val description: String) {
    LONG_PRESS("长按出膏", "长按按键持续出膏，松开按键立即停止出膏"),
    CONTINUOUS("连续出膏", "按一下出膏，再按一下停止出膏")
}
