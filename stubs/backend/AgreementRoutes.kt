// Stand-in for the maker's backend: legal documents (GET v1/agreements/h5, raw HTML or a URL, no sign-in)
// and the user's consent to the current agreement version (v1/user/agreements/consent|revoke).
package stubs.backend

private val titles = mapOf(
    "privacy_policy" to ("隐私政策" to "Privacy Policy"), "terms_of_service" to ("服务条款" to "Terms of Service"),
    "eula" to ("用户协议" to "User Agreement"), "device_privacy_policy" to ("设备隐私政策" to "Device Privacy Policy"),
    "device_eula" to ("设备用户协议" to "Device User Agreement"),
    "personal_info_collect_list" to ("个人信息收集清单" to "Personal Information Collected"),
    "third_party_share_list" to ("第三方信息共享清单" to "Third-Party Sharing List"),
    "app_permission_desc" to ("应用权限申请与使用情况说明" to "App Permissions"),
)

private const val AGREEMENT_VERSION = "2024-01"

/** The document page: Chinese for region CN (or none), English otherwise. */
private fun document(type: String?, region: String?): String {
    val (zh, en) = titles[type] ?: throw Fail(404, "AGREEMENT_NOT_FOUND", "协议不存在")
    val chinese = region.isNullOrBlank() || region.equals("CN", ignoreCase = true)
    val title = if (chinese) zh else en
    val note = if (chinese) "版本 $AGREEMENT_VERSION，适用地区 ${region ?: "CN"}。" else "Version $AGREEMENT_VERSION, region $region."
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body><h1>$title</h1><p>$note</p></body></html>"
}

internal fun MutableList<Route>.agreementRoutes() {
    // Device documents are answered with the address of their page, the others with the page itself.
    route("GET", "v1/agreements/h5", auth = false) { c ->
        val type = c.query["type"]
        val html = document(type, c.query["region"])
        if (type!!.startsWith("device_")) {
            Reply(200, "text/plain; charset=utf-8", "${Backend.baseUrl}v1/agreements/pages/$type?region=${c.query["region"].orEmpty()}".toByteArray())
        } else {
            Reply(200, "text/html; charset=utf-8", html.toByteArray())
        }
    }
    route("GET", "v1/agreements/pages/{type}", auth = false) { c ->
        Reply(200, "text/html; charset=utf-8", document(c.path["type"], c.query["region"]).toByteArray())
    }
    route("GET", "v1/user/agreements/consent") { c -> mapOf("accepted" to c.user.agreementAccepted, "version" to AGREEMENT_VERSION) }
    route("POST", "v1/user/agreements/consent") { c -> c.user.agreementAccepted = true; mapOf("accepted" to true) }
    route("POST", "v1/user/agreements/revoke") { c -> c.user.agreementAccepted = false; mapOf("accepted" to false) }
}
