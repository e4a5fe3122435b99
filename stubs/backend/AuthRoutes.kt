// Stand-in for the maker's backend: sign-in and the account (AuthApiService) — verification codes,
// registration, login by code, password, Google or Facebook, token refresh, profile, avatar, phone, e-mail,
// password, sub-users and account deletion.
package stubs.backend

import com.velsano.toothbrush.stubs.signin.ShadowLoginManager
import java.util.Base64

internal fun MutableList<Route>.authRoutes() {
    route("POST", "v1/auth/verify-code", auth = false) { c ->
        val account = c.need("key")
        if (c.str("type") !in setOf("phone", "email")) throw Fail(400, "PARAM_ERROR", "账号类型错误")
        val code = State.issueCode(account)
        mapOf("timeout" to (code.expiresAt - State.now()) / 1000, "resend" to 60)
    }
    route("POST", "v1/users", auth = false) { c ->
        val account = c.need("key")
        State.checkCode(account, c.str("code"))
        if (State.find(account) != null) throw Fail(409, "USER_EXISTS", "该账号已注册，请直接登录")
        State.createUser(account, c.need("type")).passwordHash = State.hash(c.need("password"))
        null
    }
    route("POST", "v1/auth/login/password", auth = false) { c ->
        val user = State.find(c.need("key")) ?: throw Fail(404, "USER_NOT_FOUND", "用户不存在，请先注册")
        if (user.passwordHash == null || user.passwordHash != State.hash(c.need("password"))) {
            throw Fail(400, "PASSWORD_ERROR", "密码错误，请检查后重新输入")
        }
        State.issueTokens(user)
    }
    route("POST", "v1/auth/login/verify-code", auth = false) { c ->
        val account = c.need("key")
        State.checkCode(account, c.str("code"))
        State.issueTokens(State.find(account) ?: State.createUser(account, c.need("type")))
    }
    route("POST", "v1/auth/login/google", auth = false) { c -> thirdPartyLogin("google", googleSubject(c.need("idToken"))) }
    route("POST", "v1/auth/login/facebook", auth = false) { c -> thirdPartyLogin("facebook", facebookSubject(c.need("accessToken"))) }
    route("POST", "v1/thirdparty-users/google", auth = false) { c -> bindThirdParty(c, "google", googleSubject(c.need("idToken"))) }
    route("POST", "v1/thirdparty-users/facebook", auth = false) { c -> bindThirdParty(c, "facebook", facebookSubject(c.need("accessToken"))) }
    route("POST", "v1/auth/refresh", auth = false) { c ->
        val refresh = c.str("refresh_token") ?: c.str("refreshToken")
        val token = State.refreshTokens.remove(refresh.orEmpty())?.takeIf { it.expiresAt > State.now() }
        val user = token?.let { t -> State.users.firstOrNull { it.id == t.userId } }
            ?: throw Fail(401, "REFRESH_TOKEN_EXPIRED", "登录已过期，请重新登录")
        State.issueTokens(user)
    }
    route("POST", "v1/auth/reset-password", auth = false) { c ->
        val account = c.need("key")
        val user = State.find(account) ?: throw Fail(404, "USER_NOT_FOUND", "用户不存在，请先注册")
        State.checkCode(account, c.str("code"))
        user.passwordHash = State.hash(c.need("newPassword"))
        null
    }
    route("POST", "v1/auth/identity-code") { c -> State.checkCode(c.user.account, c.str("code"), consume = false); null }
    route("PATCH", "v1/user/password") { c ->
        State.checkCode(c.user.account, c.str("code"))
        c.user.passwordHash = State.hash(c.need("newPassword"))
        null
    }
    route("GET", "v1/user") { c -> profile(c.user) }
    route("DELETE", "v1/user") { c -> State.deleteUser(c.user); null }
    route("GET", "v1/thirdparty-users") { c -> c.user.thirdParty.keys.map { mapOf("provider" to it) } }
    route("PATCH", "v1/user/nickname") { c -> c.user.nickname = c.need("nickname"); null }
    route("PATCH", "v1/user/gender") { c ->
        c.user.gender = c.need("gender").takeIf { it == "male" || it == "female" } ?: throw Fail(400, "PARAM_ERROR", "性别参数错误")
        null
    }
    route("PATCH", "v1/user/birthday") { c ->
        c.user.birthday = c.need("birthday").takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) } ?: throw Fail(400, "PARAM_ERROR", "生日格式错误")
        null
    }
    route("PATCH", "v1/user/avatar") { c ->
        val image = multipartFile(c, "avatar", "file") ?: throw Fail(400, "PARAM_ERROR", "缺少头像文件")
        c.user.avatarBytes = image
        c.user.avatar = "${Backend.baseUrl}v1/avatars/${c.user.id}.png?v=${State.now()}"
        null
    }
    route("GET", "v1/avatars/{file}", auth = false) { c ->
        val user = State.users.firstOrNull { "${it.id}.png" == c.path["file"] && it.avatarBytes != null }
            ?: throw Fail(404, "NOT_FOUND", "头像不存在")
        Reply(200, "image/png", user.avatarBytes!!)
    }
    route("PATCH", "v1/user/phone") { c -> changeAccount(c, c.need("phone")) { c.user.phone = it }; null }
    route("PATCH", "v1/user/email") { c -> changeAccount(c, c.need("email")) { c.user.email = it }; null }
    route("POST", "v1/sub-users") { c ->
        val now = State.isoNow()
        mutableMapOf<String, Any>("id" to State.nextId().toInt(), "nickname" to c.need("nickname"), "gender" to "", "createdAt" to now, "updatedAt" to now)
            .also { c.user.subUsers += it }
    }
    route("GET", "v1/sub-users") { c -> mapOf("subUsers" to c.user.subUsers) }
    route("DELETE", "v1/sub-users/{id}") { c -> subUser(c).let { c.user.subUsers.remove(it) }; null }
    route("PATCH", "v1/sub-users/{id}/nickname") { c -> subUser(c).putAll(mapOf("nickname" to c.need("nickname"), "updatedAt" to State.isoNow())); null }
    route("PATCH", "v1/sub-users/{id}/gender") { c -> subUser(c).putAll(mapOf("gender" to c.need("gender"), "updatedAt" to State.isoNow())); null }
}

internal fun profile(user: User) = mapOf(
    "id" to user.id.toString(), "nickname" to user.nickname, "avatar" to user.avatar, "birthday" to user.birthday,
    "gender" to user.gender, "phone" to user.phone.orEmpty(), "email" to user.email.orEmpty(),
    "wechatBound" to ("wechat" in user.thirdParty), "googleBound" to ("google" in user.thirdParty),
    "facebookBound" to ("facebook" in user.thirdParty), "notify" to user.notify,
)

/** The Google ID token's subject (its JWT payload is read, the signature is not checked), else the token. */
private fun googleSubject(idToken: String): String = runCatching {
    val payload = String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))
    com.google.gson.JsonParser.parseString(payload).asJsonObject.get("sub").asString
}.getOrDefault(idToken)

/** The Facebook user id the access token was issued to (Facebook's stand-in in stubs/signin keeps its tokens), else the token. */
private fun facebookSubject(accessToken: String): String = ShadowLoginManager.tokens[accessToken]?.id ?: accessToken

private fun thirdPartyLogin(provider: String, subject: String): Any {
    val user = State.users.firstOrNull { it.thirdParty[provider] == subject }
        ?: throw Fail(404, "THIRDPARTYUSER_NOT_FOUND", "该第三方账号尚未绑定，请先绑定后再试")
    return State.issueTokens(user)
}

private fun bindThirdParty(c: Call, provider: String, subject: String): Any {
    val account = c.need("key")
    State.checkCode(account, c.str("code"))
    if (State.users.any { it.thirdParty[provider] == subject && it.account != account }) {
        throw Fail(409, "THIRDPARTYUSER_BOUND", "该第三方账号已绑定其他账号")
    }
    val user = State.find(account) ?: State.createUser(account, c.str("type") ?: "email")
    user.thirdParty[provider] = subject
    return mapOf("id" to user.id)
}

/** The code was sent to the new phone or e-mail, which no other user may hold. */
private fun changeAccount(c: Call, newAccount: String, set: (String) -> Unit) {
    State.checkCode(newAccount, c.str("code"))
    if (State.find(newAccount)?.let { it !== c.user } == true) throw Fail(409, "USER_EXISTS", "该账号已被其他用户使用")
    set(newAccount)
}

private fun subUser(c: Call): MutableMap<String, Any> =
    c.user.subUsers.firstOrNull { it["id"].toString() == c.path["id"] } ?: throw Fail(404, "SUB_USER_NOT_FOUND", "子用户不存在")

/** The bytes of the first multipart part named one of [names]. */
private fun multipartFile(c: Call, vararg names: String): ByteArray? {
    val boundary = c.exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return null
    val text = String(c.body, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstNotNullOfOrNull { part ->
        val head = part.substringBefore("\r\n\r\n")
        if (names.none { "name=\"$it\"" in head }) null
        else part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}
