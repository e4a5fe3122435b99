/*
 * Holds one lazily built OkHttp and Retrofit stack and hands out Retrofit service interfaces made
 * from it. Each request goes through authInterceptor, which moves the request onto the current
 * endpoint, sets Accept-Language and adds the stored access token. RefreshTokenAuthenticator
 * handles auth challenges and calls the session-expired handler. The endpoint is read per request
 * and may change at any time, but init must run before any service is first used, since the client
 * reads the debug flag once when it is built.
 */
package com.velsano.toothbrush.data.network

import android.util.Log
import com.velsano.toothbrush.data.provisioning.DeviceApiService
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * API 客户端
 *
 * 管理 OkHttpClient、Retrofit 实例和 API 服务接口创建
 */
object ApiClient {

    /**
     * Fixed base URL given to Retrofit and the authenticator. authInterceptor then moves each
     * request URL onto endpointConfig.apiBaseUrl.
     */
    const val BASE_URL = "https://dev.brushapp.example:30443/"

    private var tokenManager: TokenManager? = null
    private var isDebug: Boolean = false

    /** 会话过期时的回调。 */
    private var sessionExpiredHandler: (() -> Unit)? = null

    fun setSessionExpiredHandler(handler: (() -> Unit)?) {
        sessionExpiredHandler = handler
    }

    /**
     * 替换 OkHttp 网络日志中的敏感字段。
     */
    fun sanitizeNetworkLogLine(message: String): String = message
        .redactHeaderLine("Authorization")
        .redactJsonField("idToken")
        .redactJsonField("accessToken")
        .redactJsonField("refreshToken")
        .redactJsonField("password")
        .redactJsonField("newPassword")
        .redactJsonField("code")
        .redactJsonField("nonce")

    /**
     * Volatile so that a config set on one thread is seen by the OkHttp threads that run
     * authInterceptor.
     */
    @Volatile
    private var endpointConfig: ServiceEndpointConfig = ServiceEndpointConfigs.Default

    /** 设置请求使用的服务端点。 */
    fun setEndpointConfig(config: ServiceEndpointConfig) {
        endpointConfig = config
    }

    fun currentEndpointConfig(): ServiceEndpointConfig = endpointConfig

    /**
     * 初始化 ApiClient
     * @param tokenManager 令牌管理器
     * @param debug 是否调试模式（控制日志详细度）
     */
    fun init(
        tokenManager: TokenManager,
        debug: Boolean = false,
        endpointConfig: ServiceEndpointConfig = ServiceEndpointConfigs.Default,
    ) {
        this.tokenManager = tokenManager
        this.isDebug = debug
        this.endpointConfig = endpointConfig
    }

    private val authInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val endpoint = currentEndpointConfig()
        // Null when tokenManager is unset or returns no token, and the request then goes out
        // without an Authorization header.
        val token = tokenManager?.getAccessToken()

        val newRequest = originalRequest.newBuilder()
            .url(originalRequest.url.withServiceEndpoint(endpoint.apiBaseUrl))
            .header("Accept-Language", endpoint.acceptLanguage)
            .apply {
                if (token != null) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        chain.proceed(newRequest)
    }

    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor { message ->
            Log.i(NETWORK_LOG_TAG, sanitizeNetworkLogLine(message))
        }.apply {
            redactHeader(AUTHORIZATION_HEADER)
            // Read only once, when the client is first built, so calling init with debug=true
            // after first use changes nothing. BODY-level lines pass through
            // sanitizeNetworkLogLine.
            level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }

        // authInterceptor is added before logging, so logged requests already carry the rewritten
        // URL and the Authorization header, which redactHeader masks.
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor) // 添加 access token
            .authenticator(
                RefreshTokenAuthenticator(
                    tokenManagerProvider = { tokenManager },
                    baseUrl = BASE_URL,
                    baseUrlProvider = { currentEndpointConfig().apiBaseUrl },
                    acceptLanguageProvider = { currentEndpointConfig().acceptLanguage },
                    onSessionExpired = ::notifySessionExpired,
                )
            )
            .addInterceptor(logging) // 添加日志拦截器
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun notifySessionExpired() {
        // Does nothing if no handler is registered.
        sessionExpiredHandler?.invoke()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL) // 代码默认值，实际请求会被 authInterceptor 重写为当前端点
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create()) // 使用 Gson 转换器
            .build()
    }

    /**
     * 获取认证 API 服务
     */
    val authApi: AuthApiService by lazy {
        // Each service is created once from the shared Retrofit instance and so uses the same
        // interceptors, authenticator and timeouts.
        retrofit.create(AuthApiService::class.java)
    }

    /**
     * 获取协议 API 服务
     */
    val agreementApi: AgreementApiService by lazy {
        retrofit.create(AgreementApiService::class.java)
    }

    /**
     * 获取用户通知 API 服务
     */
    val userNotifyApi: UserNotifyApiService by lazy {
        retrofit.create(UserNotifyApiService::class.java)
    }

    /**
     * 获取设备初始化 API 服务。
     */
    val deviceApi: DeviceApiService by lazy {
        retrofit.create(DeviceApiService::class.java)
    }

}
