/*
 * Carries an OTP activation outcome: an access token and a wrong-code flag, both with defaults.
 */
package mob.exchange.tech.conn.domain.models.auth.otp

data class OtpActivateResult(
    val accessToken: String = "",
    val wrongOtp: Boolean = false
)
