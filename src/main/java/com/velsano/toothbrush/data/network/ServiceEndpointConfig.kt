/*
 * Groups the API base URL, MQTT domain and Accept-Language value.
 */
package com.velsano.toothbrush.data.network

data class ServiceEndpointConfig(
    val apiBaseUrl: String,
    val mqttDomain: String,
    val acceptLanguage: String
)
