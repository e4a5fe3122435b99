/*
 * Holds the Compose state and the repository calls for three account flows: registering with an
 * email, linking a Google or Facebook login to an email, and binding a phone number with a code.
 * The email flow sends a code, moves emailRegisterStep from VERIFY_EMAIL to SET_PASSWORD, then
 * registers and logs in with the password. The third-party flow starts with one of the prepare
 * functions, which store the provider credential and reset the email fields. It then sends a code
 * and submits a bind followed by a provider login. All flows share isLoading and toastMessage,
 * while email and phone keep separate countdown jobs that reset and onCleared cancel.
 */
package com.velsano.toothbrush.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velsano.toothbrush.data.network.AuthRepository
import com.velsano.toothbrush.data.network.FacebookLoginBackendResult
import com.velsano.toothbrush.data.network.GoogleLoginBackendResult
import com.velsano.toothbrush.data.network.PasswordValidator
import com.velsano.toothbrush.ui.common.toastMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BindAccountViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    // ---- 绑定邮箱 ----
    var bindEmail by mutableStateOf("")
        private set
    var bindEmailCode by mutableStateOf("")
        private set
    var bindEmailPassword by mutableStateOf("")
        private set
    var bindEmailConfirmPassword by mutableStateOf("")
        private set
    var isEmailRegisterAgreed by mutableStateOf(false)
        private set
    /**
     * Only continueBindEmailStep moves this forward to SET_PASSWORD, and only
     * backFromEmailRegisterPassword, reset or a prepare call move it back.
     */
    var emailRegisterStep by mutableStateOf(EmailRegisterStep.VERIFY_EMAIL)
        private set
    /**
     * Seconds left before another email code may be requested; 0 means sending is allowed, and
     * startBindEmailCountdown sets it to 60.
     */
    var bindEmailCountdown by mutableIntStateOf(0)
        private set
    /**
     * Shared by every flow, so the latest result overwrites any earlier message until clearToast
     * or reset sets it to null.
     */
    var toastMessage by mutableStateOf<String?>(null)
        private set
    /**
     * One flag for email, third-party and phone requests, so a request in flight on one channel
     * also blocks sending codes on the other.
     */
    var isLoading by mutableStateOf(false)
        private set
    var registerSuccess by mutableStateOf(false)
        private set
    /**
     * Becomes true only when the bind succeeded and the following provider login returned
     * LoggedIn.
     */
    var thirdPartyBindEmailSuccess by mutableStateOf(false)
        private set
    var thirdPartyBindRegion by mutableStateOf(DefaultThirdPartyBindRegion)
        private set
    var thirdPartyBindProvider by mutableStateOf(ThirdPartyBindProvider.GOOGLE)
        private set

    /**
     * Holds the Google ID token or Facebook access token given to the prepare functions; while it
     * is blank, submitThirdPartyBindEmail stops with a toast.
     */
    private var thirdPartyCredential by mutableStateOf("")
    /**
     * Set once the bind call succeeds, so a later submit skips binding and only retries the
     * provider login.
     */
    private var isThirdPartyAccountBound by mutableStateOf(false)
    /**
     * Stays false for a Facebook flow even after a successful bind, because it also requires the
     * GOOGLE provider.
     */
    val googleBindEmailSuccess: Boolean
        get() = thirdPartyBindProvider == ThirdPartyBindProvider.GOOGLE && thirdPartyBindEmailSuccess
    val googleBindRegion: String
        get() = thirdPartyBindRegion

    /**
     * The email check is only a search for '@', so "a@" passes; the countdown must be at zero and
     * no request may be running.
     */
    val canSendBindEmailCode: Boolean
        get() = bindEmail.contains("@") && bindEmailCountdown == 0 && !isLoading

    /**
     * Uses the same three conditions as canSendBindEmailCode.
     */
    val canSendThirdPartyBindEmailCode: Boolean
        get() = bindEmail.contains("@") && bindEmailCountdown == 0 && !isLoading

    /**
     * The code needs 4 or more characters, and updateBindEmailCode caps it at 6 digits, so 4 to 6
     * digits pass. This check ignores isLoading but requires the agreement toggle.
     */
    val canContinueBindEmail: Boolean
        get() = (bindEmail.contains("@")) && bindEmailCode.length >= 4 && isEmailRegisterAgreed

    /**
     * Unlike canContinueBindEmail, this needs no agreement but is false while a request is
     * running.
     */
    val canSubmitThirdPartyBindEmail: Boolean
        get() = bindEmail.contains("@") && bindEmailCode.length >= 4 && !isLoading

    /**
     * These Google-named checks forward to the provider-neutral ones, whichever provider is
     * currently set.
     */
    val canSendGoogleBindEmailCode: Boolean
        get() = canSendThirdPartyBindEmailCode

    val canSubmitGoogleBindEmail: Boolean
        get() = canSubmitThirdPartyBindEmail

    /**
     * Only the passwords are checked here; the email and code were gated by canContinueBindEmail
     * before the step reached SET_PASSWORD.
     */
    val canBindEmail: Boolean
        get() {
            return bindEmailConfirmPassword == bindEmailPassword && PasswordValidator.isValid(bindEmailPassword)
        }

    fun updateBindEmail(value: String) { bindEmail = value }
    fun updateBindEmailCode(value: String) {
        // Input longer than 6 characters or containing a non-digit is dropped and the previous
        // value is kept; an empty string is accepted, so the field can be cleared.
        if (value.length <= 6 && value.all { it.isDigit() }) bindEmailCode = value
    }
    fun updateBindEmailPassword(value: String) {
        // Only the length is capped here; the content rules come from PasswordValidator inside
        // canBindEmail.
        if (value.length <= 12) bindEmailPassword = value
    }
    fun updateBindEmailConfirmPassword(value: String) {
        if (value.length <= 12) bindEmailConfirmPassword = value
    }

    fun toggleEmailRegisterAgreement() {
        isEmailRegisterAgreed = !isEmailRegisterAgreed
    }

    /**
     * Sends with scene "register". The countdown starts only on success, and isLoading is cleared
     * after either branch runs.
     */
    fun sendBindEmailVerificationCode() {
        if (!canSendBindEmailCode) return
        viewModelScope.launch {
            isLoading = true
            authRepository.sendVerificationCode(
                account = bindEmail,
                type = "email",
                scene = "register"
            ).onSuccess { data ->
                toastMessage = "验证码已发送到 $bindEmail"
                startBindEmailCountdown()
            }.onFailure {
                toastMessage = it.toastMessage("发送验证码失败")
            }
            isLoading = false
        }
    }

    /**
     * Resets the email-flow fields and stores the provider, region and credential, leaving the
     * phone fields untouched. Clearing isThirdPartyAccountBound makes a new credential go through
     * the bind call again.
     */
    fun prepareThirdPartyBindEmail(
        provider: ThirdPartyBindProvider,
        prefilledEmail: String,
        region: String,
        credential: String = "",
    ) {
        // Cancelling before zeroing is needed because a live loop would wake up, decrement 0 to
        // -1, and leave canSendThirdPartyBindEmailCode false, since that check requires exactly 0.
        bindEmailCountdownJob?.cancel()
        bindEmail = prefilledEmail
        thirdPartyBindProvider = provider
        thirdPartyBindRegion = region
        thirdPartyCredential = credential
        bindEmailCode = ""
        bindEmailPassword = ""
        bindEmailConfirmPassword = ""
        bindEmailCountdown = 0
        isEmailRegisterAgreed = false
        emailRegisterStep = EmailRegisterStep.VERIFY_EMAIL
        toastMessage = null
        isLoading = false
        registerSuccess = false
        thirdPartyBindEmailSuccess = false
        isThirdPartyAccountBound = false
    }

    /**
     * Passes idToken as the credential; leaving the default empty value means submit stops at the
     * blank-credential toast.
     */
    fun prepareGoogleBindEmail(
        prefilledEmail: String,
        region: String,
        idToken: String = "",
    ) {
        prepareThirdPartyBindEmail(
            provider = ThirdPartyBindProvider.GOOGLE,
            prefilledEmail = prefilledEmail,
            region = region,
            credential = idToken,
        )
    }

    fun prepareFacebookBindEmail(
        prefilledEmail: String,
        region: String,
        accessToken: String = "",
    ) {
        prepareThirdPartyBindEmail(
            provider = ThirdPartyBindProvider.FACEBOOK,
            prefilledEmail = prefilledEmail,
            region = region,
            credential = accessToken,
        )
    }

    /**
     * Same sequence as sendBindEmailVerificationCode, but with scene "bind_thirdpartyuser".
     */
    fun sendThirdPartyBindEmailVerificationCode() {
        if (!canSendThirdPartyBindEmailCode) return
        viewModelScope.launch {
            isLoading = true
            authRepository.sendVerificationCode(
                account = bindEmail,
                type = "email",
                scene = "bind_thirdpartyuser",
            ).onSuccess { data ->
                toastMessage = "验证码已发送到 $bindEmail"
                startBindEmailCountdown()
            }.onFailure {
                toastMessage = it.toastMessage("发送验证码失败")
            }
            isLoading = false
        }
    }

    fun sendGoogleBindEmailVerificationCode() {
        sendThirdPartyBindEmailVerificationCode()
    }

    /**
     * Makes no network call; the code is first sent to the server when bindEmailAccount registers.
     */
    fun continueBindEmailStep() {
        if (!canContinueBindEmail) return
        emailRegisterStep = EmailRegisterStep.SET_PASSWORD
    }

    /**
     * Registers and then logs in with the same email and password. registerSuccess becomes true
     * only if both calls succeed; a failed login after a successful registration leaves it false
     * and only sets a toast.
     */
    fun bindEmailAccount() {
        if (!canBindEmail) return
        viewModelScope.launch {
            isLoading = true
            authRepository.register(
                account = bindEmail,
                type = "email",
                password = bindEmailPassword,
                verifyCode = bindEmailCode
            ).onSuccess {
                // 注册成功后尝试自动登录
                authRepository.loginWithPassword(
                    account = bindEmail,
                    type = "email",
                    password = bindEmailPassword
                ).onSuccess { tokenData ->
                    toastMessage = "邮箱注册成功"
                    registerSuccess = true
                }.onFailure { loginError ->
                    toastMessage = loginError.toastMessage("注册成功，请重新登录")
                }
            }.onFailure { error ->
                toastMessage = error.toastMessage("注册失败")
            }
            // This runs after the nested login has finished, because the onSuccess blocks run
            // inline inside the coroutine.
            isLoading = false
        }
    }

    fun submitThirdPartyBindEmail() {
        if (!canSubmitThirdPartyBindEmail) return
        // This check runs before launch, so a missing credential never sets isLoading.
        if (thirdPartyCredential.isBlank()) {
            toastMessage = "缺少${thirdPartyBindProvider.displayName}登录凭据，请重新发起${thirdPartyBindProvider.displayName}登录"
            return
        }
        viewModelScope.launch {
            isLoading = true
            // On a second submit after a bind whose login failed, binding is skipped and only the
            // login is retried, with firstLoginAfterBind false choosing the plain login-failure
            // text.
            if (isThirdPartyAccountBound) {
                retryThirdPartyLoginAfterBinding(firstLoginAfterBind = false)
                isLoading = false
                return@launch
            }
            // Both providers bind with the email passed as account and type "email".
            val result = when (thirdPartyBindProvider) {
                ThirdPartyBindProvider.GOOGLE -> authRepository.bindGoogleUser(
                    account = bindEmail,
                    type = "email",
                    verifyCode = bindEmailCode,
                    idToken = thirdPartyCredential,
                )
                ThirdPartyBindProvider.FACEBOOK -> authRepository.bindFacebookUser(
                    account = bindEmail,
                    type = "email",
                    verifyCode = bindEmailCode,
                    accessToken = thirdPartyCredential,
                )
            }
            // The account is marked bound before the login, so a failed login still leaves the
            // next submit on the retry path.
            result.onSuccess {
                isThirdPartyAccountBound = true
                retryThirdPartyLoginAfterBinding(firstLoginAfterBind = true)
            }.onFailure { error ->
                toastMessage = error.toastMessage("邮箱绑定失败")
            }
            isLoading = false
        }
    }

    fun submitGoogleBindEmail() {
        submitThirdPartyBindEmail()
    }

    /**
     * Logs in with the stored credential through the login matching the provider. Success is only
     * a LoggedIn result, and any other result gives a retry toast. firstLoginAfterBind only
     * chooses which fallback text goes to toastMessage when the login fails.
     */
    private suspend fun retryThirdPartyLoginAfterBinding(firstLoginAfterBind: Boolean = false) {
        when (thirdPartyBindProvider) {
            ThirdPartyBindProvider.GOOGLE -> authRepository.loginWithGoogleIdToken(thirdPartyCredential)
                .onSuccess { result ->
                    if (result is GoogleLoginBackendResult.LoggedIn) {
                        toastMessage = "邮箱绑定成功"
                        thirdPartyBindEmailSuccess = true
                    } else {
                        toastMessage = "Google 账号绑定成功，但登录状态未完成，请重试"
                    }
                }
                .onFailure { error ->
                    toastMessage = if (firstLoginAfterBind) {
                        error.toastMessage("Google 账号已绑定，请点击确定重试登录")
                    } else {
                        error.toastMessage("Google 登录失败，请稍后重试")
                    }
                }
            ThirdPartyBindProvider.FACEBOOK -> authRepository.loginWithFacebookAccessToken(thirdPartyCredential)
                .onSuccess { result ->
                    if (result is FacebookLoginBackendResult.LoggedIn) {
                        toastMessage = "邮箱绑定成功"
                        thirdPartyBindEmailSuccess = true
                    } else {
                        toastMessage = "Facebook 账号绑定成功，但登录状态未完成，请重试"
                    }
                }
                .onFailure { error ->
                    toastMessage = if (firstLoginAfterBind) {
                        error.toastMessage("Facebook 账号已绑定，请点击确定重试登录")
                    } else {
                        error.toastMessage("Facebook 登录失败，请稍后重试")
                    }
                }
        }
    }

    /**
     * Returns true when it consumed the back action by stepping from SET_PASSWORD to VERIFY_EMAIL;
     * false tells the caller to handle back itself.
     */
    fun backFromEmailRegisterPassword(): Boolean {
        if (emailRegisterStep == EmailRegisterStep.SET_PASSWORD) {
            emailRegisterStep = EmailRegisterStep.VERIFY_EMAIL
            return true
        }
        return false
    }

    /**
     * Kept so that a restart, a prepare call, reset or onCleared can stop the running countdown.
     */
    private var bindEmailCountdownJob: Job? = null

    /**
     * Sets 60 before cancelling the old job, then decrements once per second; from 60 the loop
     * ends at 0 after about 60 seconds.
     */
    private fun startBindEmailCountdown() {
        bindEmailCountdown = 60
        bindEmailCountdownJob?.cancel()
        bindEmailCountdownJob = viewModelScope.launch {
            while (bindEmailCountdown > 0) {
                delay(1000L)
                bindEmailCountdown--
            }
        }
    }

    // ---- 绑定手机号 ----
    var bindPhone by mutableStateOf("")
        private set
    var bindPhoneCode by mutableStateOf("")
        private set
    var bindPhoneCountdown by mutableIntStateOf(0)
        private set
    var bindPhoneSuccess by mutableStateOf(false)
        private set

    /**
     * The phone must be exactly 11 digits, for example "13800000000"; 10 digits fail the check.
     */
    val canSendBindPhoneCode: Boolean
        get() = bindPhone.length == 11 && bindPhone.all { it.isDigit() } &&
                bindPhoneCountdown == 0 && !isLoading

    /**
     * Unlike the send check, this ignores isLoading, so bindPhoneAccount can be started while
     * another request is running.
     */
    val canBindPhone: Boolean
        get() = bindPhone.length == 11 && bindPhone.all { it.isDigit() } && bindPhoneCode.length >= 4

    /**
     * Rejects input longer than 11 characters or containing non-digits, keeping the previous
     * value.
     */
    fun updateBindPhone(value: String) {
        if (value.length <= 11 && value.all { it.isDigit() }) bindPhone = value
    }

    fun updateBindPhoneCode(value: String) {
        if (value.length <= 6 && value.all { it.isDigit() }) bindPhoneCode = value
    }

    /**
     * Sends with scene "register" and type "phone", and starts the phone countdown only on
     * success.
     */
    fun sendBindPhoneVerificationCode() {
        if (!canSendBindPhoneCode) return
        viewModelScope.launch {
            isLoading = true
            authRepository.sendVerificationCode(
                account = bindPhone,
                type = "phone",
                scene = "register"
            ).onSuccess { data ->
                toastMessage = "验证码已发送到 $bindPhone"
                startBindPhoneCountdown()
            }.onFailure {
                toastMessage = it.toastMessage("发送验证码失败")
            }
            isLoading = false
        }
    }

    /**
     * Calls loginWithCode with the phone and code; bindPhoneSuccess becomes true only when that
     * call succeeds.
     */
    fun bindPhoneAccount() {
        if (!canBindPhone) return
        viewModelScope.launch {
            isLoading = true
            authRepository.loginWithCode(
                account = bindPhone,
                type = "phone",
                verifyCode = bindPhoneCode
            ).onSuccess { tokenData ->
                toastMessage = "手机号绑定成功"
                bindPhoneSuccess = true
            }.onFailure { error ->
                toastMessage = error.toastMessage("绑定失败")
            }
            isLoading = false
        }
    }

    private var bindPhoneCountdownJob: Job? = null

    /**
     * Works like startBindEmailCountdown with its own job, so the email and phone countdowns can
     * run at the same time.
     */
    private fun startBindPhoneCountdown() {
        bindPhoneCountdown = 60
        bindPhoneCountdownJob?.cancel()
        bindPhoneCountdownJob = viewModelScope.launch {
            while (bindPhoneCountdown > 0) {
                delay(1000L)
                bindPhoneCountdown--
            }
        }
    }

    /**
     * Cancels both countdown jobs before zeroing their counters, for the reason given in
     * prepareThirdPartyBindEmail. It restores the provider to GOOGLE and the region to the
     * default.
     */
    fun reset() {
        bindEmailCountdownJob?.cancel()
        bindPhoneCountdownJob?.cancel()
        bindEmail = ""
        bindEmailCode = ""
        bindEmailPassword = ""
        bindEmailConfirmPassword = ""
        bindEmailCountdown = 0
        isEmailRegisterAgreed = false
        emailRegisterStep = EmailRegisterStep.VERIFY_EMAIL
        bindPhone = ""
        bindPhoneCode = ""
        bindPhoneCountdown = 0
        toastMessage = null
        isLoading = false
        registerSuccess = false
        thirdPartyBindEmailSuccess = false
        thirdPartyBindRegion = DefaultThirdPartyBindRegion
        thirdPartyBindProvider = ThirdPartyBindProvider.GOOGLE
        thirdPartyCredential = ""
        isThirdPartyAccountBound = false
        bindPhoneSuccess = false
    }

    fun clearToast() {
        toastMessage = null
    }

    /**
     * viewModelScope is cancelled on clear as well, so these cancels stop the loops no later than
     * that.
     */
    override fun onCleared() {
        super.onCleared()
        bindEmailCountdownJob?.cancel()
        bindPhoneCountdownJob?.cancel()
    }

    companion object {
        /**
         * This is the region used at construction and after reset, and googleBindRegion returns it
         * until a prepare call sets another.
         */
        private const val DefaultThirdPartyBindRegion = "美国"
    }
}
