/*
 * Login request body holding the email, the password and the OTP code, with no fields renamed.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.request

data class LoginOtpRequest(
    val email: String,
    val password: String,
    val otp_code: String
)
