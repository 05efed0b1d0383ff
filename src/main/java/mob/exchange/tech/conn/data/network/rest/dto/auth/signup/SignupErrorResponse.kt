package mob.exchange.tech.conn.data.network.rest.dto.auth.signup

import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiConfirmEmailTokenIsExpired
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsConfirmed
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiEmailIsIncorrect
import mob.exchange.tech.conn.domain.models.auth.signup.SignUpApiResult

private const val INVALID_FORMAT_FOR_EMAIL = "Invalid format for email"
private const val TOKEN_IS_EXPIRED = "token is expired"
private const val USER_ALREADY_CONFIRMED = "user already confirmed"

/**
 * SignUp Error Message model
 *
 * @param code The http error code status
 * @param message The error message string
 */
data class SignupErrorResponse (
    val code: Int,
    val message: String,
) {
    /** @return SignUpApiResult from Error Data */
    fun getErrorResult(): SignUpApiResult? {
        // Matching is exact and case-sensitive, so these constants must equal the server's message
        // text character for character; any other wording or casing yields null, which callers
        // must treat as an unrecognised error.
        return when (message) {
            INVALID_FORMAT_FOR_EMAIL -> SignUpApiEmailIsIncorrect
            TOKEN_IS_EXPIRED -> SignUpApiConfirmEmailTokenIsExpired
            USER_ALREADY_CONFIRMED -> SignUpApiEmailIsConfirmed
            else -> null
        }
    }
}
