/*
 * Performs sign-up, verification-email resend and email confirmation through AccountApi and turns
 * each outcome into a SignUpApiResult. Every public method runs its request inside handleApiError,
 * where a 200 status maps to a fixed success object and any other status goes to getError, which
 * parses the JSON error body with the shared Gson instance. Exceptions do not escape these
 * methods: cancellation, HTTP and other failures all become result objects.
 */
package mob.exchange.tech.conn.data.repository.auth.signup

import com.google.gson.Gson

import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.signup.ResendRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.signup.SignupErrorResponse
import mob.exchange.tech.conn.data.network.rest.dto.auth.signup.SignupRequest
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiCancelJob
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsConfirmed
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsSent
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiError
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiResult

import retrofit2.HttpException
import retrofit2.Response

class SignupRepository(private val loginApi: AccountApi):ISignupRepository {
    /**
     * getError and handleApiError both reuse this one Gson instance to parse SignupErrorResponse
     * bodies.
     */
    private val gson = Gson()

    override suspend fun signUp(email: String, password: String): SignUpApiResult {
       return handleApiError{
           val response = loginApi.register(SignupRequest(email, password))
           // Only exactly 200 counts as success, so a 201 or 204 response would still go to
           // getError.
           return@handleApiError if (response.code() == 200) {
               SignUpApiEmailIsSent
           } else {
               getError(response)
           }
       }
    }

    override suspend fun resendEmail(email: String): SignUpApiResult {
        return handleApiError{
            val response = loginApi.resendEmail(ResendRequest(email))
            return@handleApiError if (response.code() == 200) {
                SignUpApiEmailIsSent
            } else {
                getError(response)
            }
        }
    }

    override suspend fun confirmEmail(token: String): SignUpApiResult {
        return handleApiError{
            val response = loginApi.confirmEmail(token)
            // Confirmation differs from the other two calls only in returning
            // SignUpApiEmailIsConfirmed on success.
            return@handleApiError if (response.code() == 200) {
                SignUpApiEmailIsConfirmed
            } else {
                getError(response)
            }
        }
    }


    private fun getError(response: Response<Unit>): SignUpApiResult {
        return try {
            val errorText = response.errorBody()?.string()
            val error = gson.fromJson(errorText, SignupErrorResponse::class.java)
            // A server error that getErrorResult does not map to a specific result falls back to a
            // generic error carrying the server's message, while an unparsable body ends in the
            // Exception branch below.
            error.getErrorResult() ?: SignUpApiError(message = error.message)

        } catch (e: CancellationException) {
            SignUpApiCancelJob
        } catch (e: Exception) {
            SignUpApiError(error = e)
        }
    }

    // Runs the request and maps cancellation, HTTP errors and other failures to a SignUpApiResult
    private suspend fun handleApiError(successAction: suspend () -> SignUpApiResult
    ): SignUpApiResult {
        return try {
            successAction()
        } catch (e: CancellationException) {
            SignUpApiCancelJob
        } catch (e: HttpException) {
            try {
                val errorText = e.response()?.errorBody()?.string()
                val error = gson.fromJson(errorText, SignupErrorResponse::class.java)
                // Unlike getError, this keeps the HttpException alongside the parsed server
                // message.
                error.getErrorResult() ?: SignUpApiError(error = e, message = error.message)
            } catch (e: Exception) {
                SignUpApiError(error = e)
            }
        } catch (e: Exception) {
            SignUpApiError(error = e)
        }
    }
}
