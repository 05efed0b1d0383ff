/*
 * Logs a user in by checking email, password and optional OTP locally, calling the login
 * repository, then fetching API keys and logging both socket subscription managers in with them.
 * When API keys are fetched successfully, both login and loginWithApiKeys finish in finishLogin.
 * It waits for the first value from the socket login listener before saving credentials and
 * marking the user as logged in. Repository results are mapped to domain LoginResult values. State
 * is shared only through the Settings and RXCache singletons, since the class keeps no fields of
 * its own beyond its two collaborators.
 */
package mob.exchange.tech.conn.domain.interactors.auth.login

import kotlinx.coroutines.rx2.awaitFirstOrNull
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.datasource.SocketLoginListener
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.repository.auth.login.ILoginRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.auth.login.CreateOtp
import mob.exchange.tech.conn.domain.models.auth.login.EmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.EmailNotConfirmed
import mob.exchange.tech.conn.domain.models.auth.login.EmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiCancelJob
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiError
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiKeys
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiResult
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiSuccess
import mob.exchange.tech.conn.domain.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.domain.models.auth.login.LoginError
import mob.exchange.tech.conn.domain.models.auth.login.LoginResult
import mob.exchange.tech.conn.domain.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.domain.models.auth.login.OtpIsInvalid
import mob.exchange.tech.conn.domain.models.auth.login.OtpIsRequired
import mob.exchange.tech.conn.domain.models.auth.login.PasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifyOtp
import mob.exchange.tech.conn.utils.verifyPassword
import java.util.concurrent.CancellationException

class LoginInteractor(
    private val loginRepository: ILoginRepository,
    private val socketLoginListener: SocketLoginListener
) : ILoginInteractor {

    /**
     * Returns early on the first local validation failure or non-success API result; only a
     * successful call with an OTP goes on to fetch API keys.
     */
    override suspend fun login(
        email: String,
        password: String,
        otp: String?
    ): LoginResult {
        val isEmailValid = verifyEmail(email)
        val isPasswordValid = verifyPassword(password)
        // A null otp counts as valid, so only a supplied code is checked.
        val isOtpValid = otp?.let { verifyOtp(it) } ?: true
        // Checks run in order email, password, OTP, so input with a bad email and a bad password
        // yields EmailIsIncorrect.
        if (!isEmailValid) {
            return EmailIsIncorrect
        }
        if (!isPasswordValid) {
            return PasswordIsIncorrect
        }
        if (!isOtpValid) {
            return OtpIsInvalid
        }
        // A six-character code is an OTP; any other length is treated as a backup code
        val result = if (otp != null) {
            if (otp.length == 6) {
                loginRepository.loginOtp(email, password, otp)
            } else {
                loginRepository.loginBackup(email, password, otp)
            }
        } else {
            loginRepository.login(email, password)
        }
        when {
            // This is the only branch that doesn't return, so the token, session and email are
            // stored before any key fetch or OTP setup.
            result is LoginApiSuccess -> {
                Settings.setAccessToken(result.token)
                Settings.setSession(result.session)
                Settings.saveEmail(email)
            }
            result is LoginApiEmailOrPasswordIsIncorrect -> {
                return EmailOrPasswordIsIncorrect
            }
            result is LoginApiOtpIsInvalid -> {
                return OtpIsInvalid
            }
            result is LoginApiOtpIsRequired -> {
                return OtpIsRequired
            }
            result is LoginApiEmailNotConfirmed -> {
                return EmailNotConfirmed
            }
            result is LoginApiError -> {
                return LoginError(result.error, result.message)
            }
            result is LoginApiCancelJob -> {
                return LoginCancelJob
            }
            else -> {
                return LoginError()
            }
        }
        // Without an OTP the flow stops here after saving the token, and the caller is told to set
        // up an OTP instead of finishing the login.
        if (otp == null) {
            return CreateOtp
        }
        // Every other branch of the when above returns, so result can only be LoginApiSuccess
        // here, which is why token is readable.
        val apiKeysResult = loginRepository.getApiKeys(result.token)
        return when (apiKeysResult) {
            is LoginApiKeys -> {
                finishLogin(apiKeysResult, email)
            }
            is LoginApiError -> {
                LoginError(apiKeysResult.error, apiKeysResult.message)
            }
            is LoginApiCancelJob -> {
                LoginCancelJob
            }
            is LoginApiOtpIsRequired -> {
                // Here an OTP-required answer from the key fetch maps to CreateOtp, whereas
                // loginWithApiKeys maps the same answer to OtpIsRequired.
                CreateOtp
            }
            else -> {
                LoginError()
            }
        }
    }

    override suspend fun loginWithApiKeys(
        accessToken: String,
        email: String?
    ): LoginResult {
        val apiKeysResult = loginRepository.getApiKeys(accessToken)
        return when (apiKeysResult) {
            is LoginApiKeys -> {
                // Falls back to the email stored in Settings when the caller passes null.
                finishLogin(apiKeysResult, email ?: Settings.getUserEmail())
            }
            is LoginApiCancelJob -> {
                LoginCancelJob
            }
            is LoginApiOtpIsRequired -> {
                OtpIsRequired
            }
            else -> {
                // Unlike login, an API error is not unpacked here, so its error and message are
                // dropped.
                LoginError()
            }
        }
    }

    override suspend fun userIsLogged(): Boolean {
        // Either the cache value or the event's content being null gives false.
        return RXCache.isLogined().value?.value ?: false
    }

    private suspend fun finishLogin(apiKeys: LoginApiKeys, email: String): LoginResult {
        return try {
            PublicSubscriptionManager.login(apiKeys.public_key, apiKeys.private_key)
            TradingSubscriptionManager.login(apiKeys.public_key, apiKeys.private_key)

            // Suspends until the listener emits once; if the stream completes empty the result is
            // null.
            val socketResult = socketLoginListener.loginResult.awaitFirstOrNull()
            // Comparing with true sends both null and false to the error branch.
            if (socketResult == true) {
                // Credentials are saved and the stored password removed only after the sockets
                // confirm the login.
                Settings.saveLoginCredentials(apiKeys.public_key, apiKeys.private_key)
                Settings.saveEmail(email)
                Settings.removePassword()

                App.createAPI()

                AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessLogin)

                // The persisted flag is set before observers of RXCache are notified.
                Settings.setLogin(true)
                RXCache.isLogined().postValue(SingleEvent(true))
                LoginSuccess
            } else {
                LoginError(message = "Sockets login doesn't successful")
            }
        } catch (exc: CancellationException) {
            // Undoes the socket logins started above so no half-logged-in session is left.
            PublicSubscriptionManager.logout()
            TradingSubscriptionManager.logout()
            LoginCancelJob
        } catch (exc: Exception) {
            // Any other failure, including one from the socket managers or Settings, becomes a
            // LoginError carrying the exception.
            LoginError(exc)
        }
    }

}
