/*
 * Normalizes stored gender values, English or Chinese, to a canonical key and turns them into
 * display text for the current language through localized.
 */
package com.velsano.toothbrush.ui.my

import com.velsano.toothbrush.i18n.localized

/**
 * 将性别值（"male"/"female"/"男"/"女"）统一转换为英文 key ("male"/"female")，无法识别时返回 null
 */
fun String.toCanonicalGender(): String? = when (trim().lowercase()) {
    "male", "男" -> "male"
    "female", "女" -> "female"
    else -> null
}

/**
 * 将性别值转为当前语言的显示文本
 */
fun String.toLocalizedGenderLabel(): String {
    return when (toCanonicalGender()) {
        "male" -> localized("男")
        "female" -> localized("女")
        else -> {
            // Unrecognized values are passed to localized unchanged, e.g. "other"; blank input
            // gives an empty label.
            if (isBlank()) "" else localized(this)
        }
    }
}
