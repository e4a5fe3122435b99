/*
 * Three fixed tab choices; declaration order sets each constant's ordinal and entries order.
 */
package com.velsano.toothbrush.navigation

internal enum class DeviceRootTab { DEVICE, CALENDAR, GOAL }
