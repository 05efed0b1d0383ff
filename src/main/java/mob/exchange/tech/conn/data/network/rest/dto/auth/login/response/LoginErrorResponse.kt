/*
 * Turns a login error reply into a domain login result by matching its exact message text. Two
 * different messages both become the incorrect-credentials result, and any message not listed
 * gives null, so callers need their own fallback for unknown errors. The numeric code plays no
 * part in the mapping.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.response

import mob.exchange.tech.conn.domain.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.domain.models.auth.login.LoginApiResult

private const val CHECK_OTP_FAILED = "Check OTP failed"

private const val OTP_REQUIRED = "OTP Required"

private const val UNAUTHORISED_ACCESS = "Unauthorised access"

private const val USER_DISABLED = "User disabled"

private const val USER_NOT_FOUND = "User not found"

data class LoginErrorResponse(
    val code: Int,
    val message: String,
) {
    /**
     * Worked out again on each read, and matching is case-sensitive, so "user not found" gives
     * null.
     */
    val errorResult: LoginApiResult?
        get() = when (message) {
            USER_NOT_FOUND ->
                LoginApiEmailOrPasswordIsIncorrect

            UNAUTHORISED_ACCESS ->
                LoginApiEmailOrPasswordIsIncorrect

            // A disabled user is reported as an unconfirmed email.
            USER_DISABLED ->
                LoginApiEmailNotConfirmed

            OTP_REQUIRED ->
                LoginApiOtpIsRequired

            CHECK_OTP_FAILED ->
                LoginApiOtpIsInvalid

            else -> null
        }
}
