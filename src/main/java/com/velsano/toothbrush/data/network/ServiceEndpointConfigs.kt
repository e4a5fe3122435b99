/*
 * Builds per-region endpoint settings: an API base URL, an MQTT host with port and a language
 * code. The presets are getters that make a new config on each read, and forRegion and
 * forLanguageTag start from one preset and replace only the language.
 */
package com.velsano.toothbrush.data.network

object ServiceEndpointConfigs {
    const val DEFAULT_API_BASE_URL = "https://dev.service.example:30443/"
    const val DEFAULT_MQTT_DOMAIN = "dev.service.example:30883"
    const val NORTH_AMERICA_API_BASE_URL = "https://na.api.service.example:30443/"
    const val NORTH_AMERICA_MQTT_DOMAIN = "na.api.service.example:30883"

    @Deprecated("Use NORTH_AMERICA_API_BASE_URL")
    const val ENGLISH_API_BASE_URL = NORTH_AMERICA_API_BASE_URL
    @Deprecated("Use NORTH_AMERICA_MQTT_DOMAIN")
    const val ENGLISH_MQTT_DOMAIN = NORTH_AMERICA_MQTT_DOMAIN

    /**
     * A backend on this machine for both regions, e.g. -Dtoothbrush.apiBaseUrl=http://127.0.0.1:8080/;
     * read each time a config is built, so it must be set before the app starts. Unset, the named hosts apply.
     */
    private val localApiBaseUrl: String?
        get() = System.getProperty("toothbrush.apiBaseUrl")?.takeIf { it.isNotBlank() }

    /**
     * Only the API URL takes the local override; the MQTT host stays fixed.
     */
    val Default: ServiceEndpointConfig get() = ServiceEndpointConfig(
        apiBaseUrl = localApiBaseUrl ?: DEFAULT_API_BASE_URL,
        mqttDomain = DEFAULT_MQTT_DOMAIN,
        acceptLanguage = "zh"
    )

    val NorthAmerica: ServiceEndpointConfig get() = ServiceEndpointConfig(
        apiBaseUrl = localApiBaseUrl ?: NORTH_AMERICA_API_BASE_URL,
        mqttDomain = NORTH_AMERICA_MQTT_DOMAIN,
        acceptLanguage = "en"
    )

    /**
     * This is read once, when the object is first used, so it keeps the API URL that applied at
     * that moment.
     */
    @Deprecated("Use NorthAmerica")
    val English = NorthAmerica

    /**
     * The region picks the hosts and the tag picks the language separately, so forRegion(true,
     * "zh-CN") gives the North America hosts with "zh".
     */
    fun forRegion(isNorthAmerica: Boolean, languageTag: String?): ServiceEndpointConfig {
        val base = if (isNorthAmerica) NorthAmerica else Default
        return base.copy(acceptLanguage = acceptLanguageForLanguageTag(languageTag))
    }

    fun forLanguageTag(languageTag: String?): ServiceEndpointConfig =
        forRegion(
            isNorthAmerica = languageTag.orEmpty().startsWith("en", ignoreCase = true),
            languageTag = languageTag
        )

    /**
     * Only tags beginning with "en", in any case, give "en", so "EN-gb" gives "en"; null, empty
     * and every other tag, such as "fr", give "zh".
     */
    fun acceptLanguageForLanguageTag(languageTag: String?): String =
        if (languageTag.orEmpty().startsWith("en", ignoreCase = true)) "en" else "zh"
}
