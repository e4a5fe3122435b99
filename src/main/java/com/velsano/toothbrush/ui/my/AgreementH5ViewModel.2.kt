package com.velsano.toothbrush.ui.my

import java.util.Locale

// [中文说明] 根据国家代码推导 H5 统一资源标识符(URL）中使用的字母区域编码。
internal fun defaultAgreementRegion(): String {
    // Blank country, such as a language-only locale, falls back to "CN"; Locale.US keeps
    // uppercasing locale-independent.
    return Locale.getDefault().country
        .trim()
        .uppercase(Locale.US)
        .ifBlank {
            "CN"
        }
}
