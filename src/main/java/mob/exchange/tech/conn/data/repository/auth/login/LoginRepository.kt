/*
 * Runs the account login flows against AccountApi and turns every outcome into a LoginApiResult
 * variant instead of throwing. Each public method builds a request DTO and calls the API inside
 * handleApiError. It then maps a successful body to a success value, and a status code plus
 * error-body text to a specific failure. handleApiError catches exceptions from the call, parses
 * HttpException bodies with the shared Gson instance, and maps cancellation to LoginApiCancelJob.
 * Status 420 is read per method as the OTP or email-confirmation case.
 */
package mob.exchange.tech.conn.data.repository.auth.login

import com.google.gson.Gson

import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.create.CreateApiKeysRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.LoginBackupRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.LoginOtpRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.LoginRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.response.LoginErrorResponse
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiCancelJob
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiError
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiKeys
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiResult
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiSuccess
import mob.exchange.tech.conn.utils.extensions.toBearerToken

import retrofit2.HttpException

import timber.log.Timber

/**
 * Holds no per-login state; every method takes its credentials as arguments and returns its
 * outcome.
 */
class LoginRepository(
    private val accountApi: AccountApi
) : ILoginRepository {

    /**
     * Used only by handleApiError to parse HttpException error bodies into LoginErrorResponse.
     */
    private val gson = Gson()

    override suspend fun login(email: String, password: String): LoginApiResult {
        // Because the whole body is wrapped, a thrown network or HTTP error also becomes a
        // LoginApiResult instead of reaching the caller.
        return handleApiError {
            val response = accountApi.auth(
                LoginRequest(
                    email = email,
                    password = password
                )
            )
            // Stored right after the call returns and before the status is checked, so the email
            // is saved for failed logins too; it is skipped only when auth throws.
            Settings.saveResetEmail(email)

            if (response.isSuccessful) {
                val accessToken = response.body()?.token
                val refreshToken = response.body()?.session
                // Both the access token and the session are required; a body missing either one
                // yields a LoginApiError with no cause.
                if (accessToken != null && refreshToken != null) {
                    LoginApiSuccess(
                        token = accessToken,
                        session = refreshToken
                    )
                } else {
                    LoginApiError()
                }
            } else {
                // The error body is read once and searched as plain text. The otp check runs
                // first, so a body containing both otp and email_confirm gives
                // LoginApiOtpIsRequired, and a missing body gives a plain LoginApiError.
                if (response.code() == 420) {
                    val errorBody: String? = response.errorBody()?.string()
                    when {
                        errorBody?.contains("otp") == true -> LoginApiOtpIsRequired
                        errorBody?.contains("email_confirm") == true -> LoginApiEmailNotConfirmed
                        else -> LoginApiError()
                    }
                } else if (response.code() == 401) {
                    // A 401 is treated as wrong credentials without looking at the body.
                    LoginApiEmailOrPasswordIsIncorrect
                } else {
                    // Any other code keeps the status and body text in the error; for example, a
                    // 500 gives a message starting with "HTTP code: 500".
                    LoginApiError(Throwable("HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}"))
                }
            }
        }
    }

    override suspend fun loginOtp(email: String, password: String, otp: String): LoginApiResult {
        return handleApiError {
            val response = accountApi.authOtp(
                LoginOtpRequest(
                    email = email,
                    password = password,
                    otp_code = otp
                )
            )

            if (response.isSuccessful) {
                val accessToken = response.body()?.token
                val refreshToken = response.body()?.session
                if (accessToken != null && refreshToken != null) {
                    LoginApiSuccess(
                        token = accessToken,
                        session = refreshToken
                    )
                } else {
                    LoginApiError()
                }
            } else {
                // Unlike login, a 420 here means the submitted code was rejected, whatever the
                // body says; 401 is not singled out and falls to the generic error below.
                if (response.code() == 420) {
                    LoginApiOtpIsInvalid
                } else {
                    LoginApiError(Throwable("HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}"))
                }
            }
        }
    }

    override suspend fun loginBackup(email: String, password: String, backupOtp: String): LoginApiResult {
        return handleApiError {
            val response = accountApi.authBackup(
                LoginBackupRequest(
                    email = email,
                    password = password,
                    otp_backup_password = backupOtp
                )
            )

            if (response.isSuccessful) {
                val accessToken = response.body()?.token
                val refreshToken = response.body()?.session
                if (accessToken != null && refreshToken != null) {
                    LoginApiSuccess(
                        token = accessToken,
                        session = refreshToken
                    )
                } else {
                    LoginApiError()
                }
            } else {
                // Same mapping as loginOtp: a rejected backup code is reported with the same
                // invalid-OTP result.
                if (response.code() == 420) {
                    LoginApiOtpIsInvalid
                } else {
                    LoginApiError(Throwable("HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}"))
                }
            }
        }
    }

    override suspend fun getApiKeys(accessToken: String): LoginApiResult {
        return handleApiError {
            // The access token goes into a header through toBearerToken, with a
            // default-constructed CreateApiKeysRequest as the body.
            val response = accountApi.getApiKeys(
                request = CreateApiKeysRequest(),
                bearerHeader = accessToken.toBearerToken()
            )

            if (response.isSuccessful) {
                val result = response.body()
                // A successful response with no body gives LoginApiError instead of keys.
                result?.let {
                    LoginApiKeys(
                        private_key = result.privateKey,
                        public_key = result.publicKey
                    )
                } ?: LoginApiError()
            } else {
                if (response.code() == 420) {
                    // A missing body becomes the empty string, so the otp test is false and the
                    // result is a generic error.
                    val errorBody = response.errorBody()?.string() ?: ""
                    if (errorBody.contains("otp")) {
                        LoginApiOtpIsRequired
                    } else {
                        LoginApiError(Throwable("HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}"))
                    }
                } else {
                    LoginApiError(Throwable("HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}"))
                }
            }
        }
    }

    // Maps thrown errors to login results; HTTP errors are parsed from the server's error body.
    private suspend fun handleApiError(successAction: suspend () -> LoginApiResult): LoginApiResult {
        return try {
            successAction()
        } catch (ex: HttpException) {
            Timber.e(ex)
            try {
                // A null body string makes fromJson return null, so reading errorResult throws and
                // the inner catch returns LoginApiError with that exception. A parsed response
                // without errorResult keeps its message together with the HttpException.
                val result = gson.fromJson(ex.response()?.errorBody()?.string(), LoginErrorResponse::class.java)
                result.errorResult ?: LoginApiError(error = ex, message = result.message)
            } catch (ex: Exception) {
                LoginApiError(ex)
            }
        } catch (ex: CancellationException) {
            LoginApiCancelJob
        } catch (ex: Exception) {
            Timber.e(ex)
            LoginApiError(ex)
        }
    }
}
