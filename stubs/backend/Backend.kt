// Stand-in for the maker's backend (the account service and the toothbrush cloud the app calls through
// ApiClient), written from the app's Retrofit interfaces. This file is the shared core: the HTTP server on
// 127.0.0.1, routing, the {code,state,msg,message,errCode,data} envelope, tokens, verification codes and
// the in-memory users. The routes live in AuthRoutes, NotifyRoutes, AgreementRoutes, DeviceRoutes,
// ShareRoutes and ToothbrushRoutes.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executors

/** The stand-in's API for tests and the start command. */
object Backend {
    private var server: HttpServer? = null

    /** Where the app must point: http://127.0.0.1:<port>/ */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Starts the server once per JVM class loader on an ephemeral port and sets -Dtoothbrush.apiBaseUrl. */
    @Synchronized
    fun start(): Backend {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
                createContext("/") { handle(it) }
                start()
            }
        }
        System.setProperty("toothbrush.apiBaseUrl", baseUrl)
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("toothbrush.apiBaseUrl")
    }

    /** The last verification code sent to [account] (phone or e-mail), or null. */
    fun lastCode(account: String): String? = synchronized(State) { State.codes[account]?.code }

    /** The stand-in's current day (UTC): goals start on it and reports are cut by it. */
    fun today(): LocalDate = synchronized(State) { State.today() }

    /** Moves the stand-in's clock on, so tokens and codes age without waiting. */
    fun advanceClock(millis: Long) = synchronized(State) { State.clockOffset += millis }

    /**
     * The toothbrush reaches the cloud after its Wi-Fi set-up: it is online from now on. Binding it to a
     * user stays the app's POST v1/devices.
     */
    fun connectDevice(did: String, model: String = "T1") = synchronized(State) { Devices.connect(did, model) }

    /** The toothbrush reports one brushing session of [seconds] that began at [start]. */
    fun brush(did: String, start: LocalDateTime, seconds: Int) = synchronized(State) {
        (Devices.all[did] ?: throw IllegalArgumentException("unknown device $did")).sessions += start to seconds
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val route = Router.routes.firstOrNull { it.method == ex.requestMethod && it.matches(segments) }
                ?: throw Fail(404, "NOT_FOUND", "接口不存在")
            val call = Call(ex, route.params(segments), ex.requestBody.readBytes())
            synchronized(State) {
                if (route.auth) call.user = State.userFor(ex.requestHeaders.getFirst("Authorization"))
                route.handler(call).let { it as? Reply ?: ok(it) }
            }
        } catch (f: Fail) {
            envelope(f.status, f.errCode, f.message ?: "", null)
        } catch (e: Exception) {
            envelope(400, "BAD_REQUEST", "请求参数错误", null)
        }
        println("[backend] ${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        ex.responseHeaders.set("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}

internal val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

internal class Fail(val status: Int, val errCode: String, msg: String) : Exception(msg)

internal class Reply(val status: Int, val contentType: String, val body: ByteArray)

internal fun envelope(status: Int, errCode: String, msg: String, data: Any?): Reply {
    val body = mapOf(
        "code" to status, "state" to if (status == 200) "OK" else "FAIL", "msg" to msg, "message" to msg,
        "errCode" to errCode, "data" to data, "requestId" to UUID.randomUUID().toString(),
    )
    return Reply(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())
}

internal fun ok(data: Any? = null) = envelope(200, "", "", data)

internal fun page(items: List<Any>, call: Call, key: String): Map<String, Any> {
    val size = call.int("pageSize") ?: 20
    val number = call.int("page") ?: 1
    return mapOf(
        key to items.drop((number - 1) * size).take(size), "page" to number, "pageSize" to size,
        "totalNum" to items.size, "totalPages" to (items.size + size - 1) / size,
    )
}

/** One request: path parameters, query, JSON body, and the signed-in user on routes that need one. */
internal class Call(val exchange: HttpExchange, val path: Map<String, String>, val body: ByteArray) {
    lateinit var user: User
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }

    fun str(name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    fun need(name: String): String = str(name)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "PARAM_ERROR", "缺少参数 $name")
    fun int(name: String): Int? = query[name]?.toIntOrNull()
}

internal class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Call) -> Any?) {
    private val parts = pattern.split('/')
    fun matches(segments: List<String>) = segments.size == parts.size &&
        parts.indices.all { parts[it].startsWith("{") || parts[it] == segments[it] }
    fun params(segments: List<String>) =
        parts.indices.filter { parts[it].startsWith("{") }.associate { parts[it].trim('{', '}') to segments[it] }
}

internal object Router {
    val routes: List<Route> by lazy {
        mutableListOf<Route>().apply { authRoutes(); notifyRoutes(); agreementRoutes(); deviceRoutes(); shareRoutes(); toothbrushRoutes() }
    }
}

internal fun MutableList<Route>.route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
    add(Route(method, path, auth, handler))
}

internal class User(val id: Long, var phone: String?, var email: String?) {
    var passwordHash: String? = null
    var nickname = ""
    var avatar = ""
    var avatarBytes: ByteArray? = null
    var birthday = ""
    var gender = ""
    val notify = linkedMapOf("enableActivity" to false, "enableSystem" to true, "enableShare" to true)
    val thirdParty = mutableMapOf<String, String>()
    var agreementAccepted = true
    val subUsers = mutableListOf<MutableMap<String, Any>>()
    val account: String get() = phone ?: email.orEmpty()
}

internal class Code(val code: String, val expiresAt: Long)

internal class Token(val userId: Long, val expiresAt: Long)

/** Every piece of in-memory state; all access holds this object's monitor. */
internal object State {
    var clockOffset = 0L
    const val ACCESS_TTL = 2 * 60 * 60 * 1000L
    const val REFRESH_TTL = 30 * 24 * 60 * 60 * 1000L
    const val CODE_TTL = 5 * 60 * 1000L
    private val random = SecureRandom()
    private var nextId = 10_000L
    val users = mutableListOf<User>()
    val codes = mutableMapOf<String, Code>()
    val accessTokens = mutableMapOf<String, Token>()
    val refreshTokens = mutableMapOf<String, Token>()

    fun now() = System.currentTimeMillis() + clockOffset
    fun isoNow(): String = Instant.ofEpochMilli(now()).toString()
    fun today(): LocalDate = LocalDate.ofEpochDay(Math.floorDiv(now(), 86_400_000L))
    fun nextId() = ++nextId

    fun find(account: String): User? = users.firstOrNull { it.phone == account || it.email == account }

    fun createUser(account: String, type: String): User {
        val user = if (type == "phone") User(nextId(), account, null) else User(nextId(), null, account)
        user.nickname = "用户" + user.id
        users += user
        Notify.add(user, Notify.SYSTEM, "欢迎使用", "账号 $account 已创建。")
        return user
    }

    fun issueCode(account: String): Code {
        val code = Code("%06d".format(random.nextInt(1_000_000)), now() + CODE_TTL)
        codes[account] = code
        println("[backend] verification code for $account: ${code.code}")
        return code
    }

    /** Checks the code last sent to [account]; [consume] makes it single-use. */
    fun checkCode(account: String, code: String?, consume: Boolean = true) {
        val sent = codes[account]
        if (sent == null || sent.code != code || sent.expiresAt < now()) {
            throw Fail(400, "VERIFY_CODE_ERROR", "验证码错误，请检查后重新输入")
        }
        if (consume) codes.remove(account)
    }

    fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    fun issueTokens(user: User): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(user.id, now() + ACCESS_TTL)
        refreshTokens[refresh] = Token(user.id, now() + REFRESH_TTL)
        val token = mapOf("accessToken" to access, "refreshToken" to refresh, "tokenType" to "Bearer", "expiresIn" to ACCESS_TTL / 1000)
        return mapOf("token" to token)
    }

    fun userFor(authorization: String?): User {
        val token = accessTokens[authorization?.removePrefix("Bearer ")?.trim().orEmpty()]
        return token?.takeIf { it.expiresAt > now() }?.let { t -> users.firstOrNull { it.id == t.userId } }
            ?: throw Fail(401, "TOKEN_EXPIRED", "登录已过期，请重新登录")
    }

    fun deleteUser(user: User) {
        users.remove(user)
        accessTokens.values.removeAll { it.userId == user.id }
        refreshTokens.values.removeAll { it.userId == user.id }
        Devices.forgetUser(user)
        Notify.forgetUser(user)
    }
}
