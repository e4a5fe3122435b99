/*
 * Pairs each agreement page kind with the string sent to the server and a display title.
 */
package com.velsano.toothbrush.data.network

enum class AgreementH5Type(val apiValue: String, val title: String) {
    PRIVACY_POLICY("privacy_policy", "隐私政策"),
    TERMS_OF_SERVICE("terms_of_service", "服务条款"),
    EULA("eula", "用户协议"),
    /**
     * Shares its title with PRIVACY_POLICY, so titles alone do not identify a type.
     */
    DEVICE_PRIVACY_POLICY("device_privacy_policy", "隐私政策"),
    DEVICE_EULA("device_eula", "用户协议"),
    PERSONAL_INFO_COLLECT_LIST("personal_info_collect_list", "个人信息收集清单"),
    THIRD_PARTY_SHARE_LIST("third_party_share_list", "第三方信息共享清单"),
    APP_PERMISSION_DESC("app_permission_desc", "应用权限申请与使用情况说明")
}
