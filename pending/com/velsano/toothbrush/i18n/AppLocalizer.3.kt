package com.velsano.toothbrush.i18n

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Holds the locale tag state, the normalized translation table, and the lookup and
// pattern-based translation helpers.
object AppLocalizer {
    /**
     * Compose state, so composables reading isEnglish recompose when the tag changes.
     */
    private val languageTagState: MutableState<String> = mutableStateOf("zh-Hans")

    private val languageTag: String
        get() = languageTagState.value

    fun localize(value: String): String {
        if (!isEnglish) return value
        // Lookup order is exact key, then normalized key, then pattern rewrite, and finally the
        // original text. Non-English tags always get the input back unchanged.
        return translations[value]
            ?: normalizedTranslations[normalize(value)]
            ?: localizeDynamic(value)
            ?: value
    }

    fun localize(value: String, englishValue: String): String {
        return if (isEnglish) englishValue else value
    }

    /**
     * Any tag beginning with "en", such as "en-GB", counts as English.
     */
    val isEnglish: Boolean
        get() = languageTag.startsWith("en", ignoreCase = true)

    fun setLanguageTag(tag: String) {
        if (languageTag != tag) {
            languageTagState.value = tag
        }
    }

    private val normalizedTranslations: Map<String, String> =
        buildMap {
            translations.forEach { (key, value) ->
                put(normalize(key), value)
            }
        }

    /**
     * Normalized keys ignore spacing, line breaks, tildes and asterisks, and treat full-width
     * punctuation like ASCII. For example, "当前 版本\n号：" becomes "当前版本号:". Keys that differ only in
     * these characters collapse into one, and the later entry wins.
     */
    private fun normalize(value: String): String {
        return value
            .replace("\n", "")
            .replace(" ", "")
            .replace("…", "...")
            .replace("。", "")
            .replace("！", "!")
            .replace("？", "?")
            .replace("：", ":")
            .replace("～", "")
            .replace("~", "")
            .replace("*", "")
    }

    private fun localizeDynamic(value: String): String? {
        // Either ASCII or full-width colon is accepted; the version is trimmed.
        Regex("^当前版本号[:：](.+)$").matchEntire(value)?.let {
            return "Current version: ${it.groupValues[1].trim()}"
        }
        Regex("^最新版本号[:：](.+)$").matchEntire(value)?.let {
            return "Latest version: ${it.groupValues[1].trim()}"
        }
        Regex("^升级文件下载成功\\s*(\\d+)%$").matchEntire(value)?.let {
            return "Downloading update file ${it.groupValues[1]}%"
        }
        Regex("^(\\d+)s后确定$").matchEntire(value)?.let {
            return "Confirm in ${it.groupValues[1]}s"
        }
        Regex("^挑战(\\d+)天连续刷牙$").matchEntire(value)?.let {
            return "${it.groupValues[1]} Day Daily Brushing Challenge"
        }
        Regex("^距离目标完成还有\\s*(\\d+)\\s*天$").matchEntire(value)?.let {
            return "${it.groupValues[1]} days left to complete goal"
        }
        Regex("^(\\d{4}-\\d{2}-\\d{2})\\s+刷牙详情$").matchEntire(value)?.let {
            return "${it.groupValues[1]} Brushing Details"
        }
        Regex("^刷牙时长\\s+(.+)$").matchEntire(value)?.let {
            return "Brushing time ${it.groupValues[1].trim()}"
        }
        Regex("^切换语音包中\\s+(\\d+)%$").matchEntire(value)?.let {
            return "Switching voice pack ${it.groupValues[1]}%"
        }
        Regex("^语音包切换中\\s+(\\d+)%$").matchEntire(value)?.let {
            return "Switching voice pack ${it.groupValues[1]}%"
        }
        Regex("^当前进度\\s+(\\d+)%$").matchEntire(value)?.let {
            return "Current Progress ${it.groupValues[1]}%"
        }
        Regex("^来自(.+)$").matchEntire(value)?.let {
            return "From ${it.groupValues[1].trim()}"
        }
        // The lazy group takes the inviter as the text before the first occurrence of the fixed
        // sentence.
        Regex("^(.+?)邀请您共享设备，接受后，您可查看该设备的刷牙数据，可控制设备。您是否同意接受共享[?？]$")
            .matchEntire(value)?.let {
                return "${it.groupValues[1].trim()} invited to share this device.After accepting, you can view the device's brushing data and control the device. Do you agree to be shared?"
            }
        // Already-English invitations are rewritten so an optional literal " [<no value>]" is
        // dropped.
        Regex("^(.+?) invited to share this device(?:\\s+\\[<no value>\\])?\\.After accepting, you can view the device's brushing data and control the device\\. Do you agree to be shared\\?$")
            .matchEntire(value)?.let {
                return "${it.groupValues[1].trim()} invited to share this device.After accepting, you can view the device's brushing data and control the device. Do you agree to be shared?"
            }
        if (value.startsWith("验证码已发送到")) {
            val destination = value.removePrefix("验证码已发送到").trim()
            // A blank destination drops "to".
            return if (destination.isBlank()) "Verification code sent" else "Verification code sent to $destination"
        }
        // This only translates when both provider names are equal and non-blank. Otherwise it
        // falls through to the remaining patterns.
        if (value.startsWith("缺少") && value.contains("登录凭据，请重新发起") && value.endsWith("登录")) {
            val missingProvider = value.removePrefix("缺少").substringBefore("登录凭据，请重新发起")
            val retryProvider = value.substringAfter("登录凭据，请重新发起").removeSuffix("登录")
            if (missingProvider.isNotBlank() && missingProvider == retryProvider) {
                return "Missing $missingProvider login credentials. Please start $missingProvider sign-in again."
            }
        }
        Regex("^请求失败 \\((.+)\\)$").matchEntire(value)?.let {
            return "Request failed (${it.groupValues[1]})"
        }
        // Null lets localize fall back to the original text.
        return null
    }
}
