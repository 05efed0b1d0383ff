/*
 * Implements the password operations by calling AccountApi and turning each HTTP response or
 * thrown exception into a result value, so no error escapes to the caller. Every method has the
 * same shape. It builds a request and maps the status code to success or a specific failure. It
 * turns coroutine cancellation into a cancel result and wraps any other exception as a generic
 * error.
 */
package mob.exchange.tech.conn.data.repository.auth.password

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.data.network.rest.datasource.account.base.AccountApi
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.ChangeRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.ResetRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.login.request.UpdateRequest
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiCancel
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiError
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiSuccess
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangeApiWrongPassword
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.change.ChangePasswordApiResult
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiCancel
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiError
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiSuccess
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetApiTokenExpired
import mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset.ResetPasswordApiResult

import retrofit2.HttpException

/**
 * Matched as a case-sensitive substring of the 400 error body in changePassword; a 400 with any
 * other text becomes a generic error.
 */
private const val INCORRECT_OLD_PASSWORD_MESSAGE = "wrong old password"

class PasswordRepository(
    private val loginApi: AccountApi
) : IPasswordRepository {

    override suspend fun recoveryPassword(
        email: String
    ): ResetPasswordApiResult = try {
        val resetResponse = loginApi.resetPassword(ResetRequest(email))
        // Only exactly 200 counts as success, so another 2xx such as 204 still becomes
        // ResetApiError; the HttpException is built from the response so callers keep the status.
        when (resetResponse.code()) {
            HttpURLConnection.HTTP_OK -> ResetApiSuccess
            else -> ResetApiError(
                message = resetResponse.message(),
                e = HttpException(resetResponse),
            )
        }
    } catch (cex: CancellationException) {
        // This catch must stay above the Exception catch: CancellationException is itself an
        // Exception, so swapping them would report a cancelled coroutine as ResetApiError.
        ResetApiCancel
    } catch (e: Exception) {
        // Failures thrown by the call, such as I/O errors, land here; message may be null because
        // Throwable.message is nullable.
        ResetApiError(
            message = e.message,
            e = e,
        )
    }

    override suspend fun setPassword(
        token: String,
        newPassword: String
    ): ResetPasswordApiResult = try {
        val changeResponse = loginApi.changePassword(ChangeRequest(token, newPassword))
        when (changeResponse.code()) {
            HttpURLConnection.HTTP_OK -> ResetApiSuccess
            // Every 400 is read as an expired token without looking at the body, so any other
            // bad-request cause also yields ResetApiTokenExpired.
            HttpURLConnection.HTTP_BAD_REQUEST -> ResetApiTokenExpired
            else -> ResetApiError(
                message = changeResponse.message(),
                e = HttpException(changeResponse),
            )
        }
    } catch (cex: CancellationException) {
        ResetApiCancel
    } catch (e: Exception) {
        ResetApiError(
            message = e.message,
            e = e,
        )
    }

    override suspend fun changePassword(
        oldPassword: String,
        newPassword: String
    ): ChangePasswordApiResult = try {
        // The request field oldPassword is sent as old_password.
        val updateResponse = loginApi.updatePassword(
            updateRequest = UpdateRequest(
                newPassword = newPassword,
                oldPassword = oldPassword,
            ),
        )
        // The error body is read once, before the branches, because it is a one-shot stream and
        // both 400 branches need it; on a 200 it is null, so errorText becomes empty.
        val errorText = updateResponse.errorBody()?.string().orEmpty()
        // Branch order matters because the wrong-password check must come before the plain 400
        // case. A 400 whose body contains the marker gives ChangeApiWrongPassword. A 400 with
        // other text gives ChangeApiError(errorText), and a 500 gives ChangeApiError with the HTTP
        // reason phrase.
        when {
            updateResponse.code() == HttpURLConnection.HTTP_OK -> ChangeApiSuccess
            updateResponse.code() == HttpURLConnection.HTTP_BAD_REQUEST &&
                    errorText.contains(INCORRECT_OLD_PASSWORD_MESSAGE) -> ChangeApiWrongPassword
            updateResponse.code() == HttpURLConnection.HTTP_BAD_REQUEST -> ChangeApiError(
                message = errorText,
            )
            else -> ChangeApiError(
                message = updateResponse.message(),
            )
        }
    } catch (cex: CancellationException) {
        ChangeApiCancel
    } catch (e: Exception) {
        ChangeApiError(
            message = e.message,
            e = e,
        )
    }
}
