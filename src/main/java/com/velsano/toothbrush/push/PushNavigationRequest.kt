/*
 * Wraps the destination that push parsing resolved for navigation.
 */
package com.velsano.toothbrush.push

data class PushNavigationRequest(
    val destination: PushDestination,
)
