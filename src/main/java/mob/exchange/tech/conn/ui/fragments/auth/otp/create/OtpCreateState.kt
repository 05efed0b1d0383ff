/*
 * Holds the result of the OTP creation flow and the access token to return.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create

data class OtpCreateState(
    val success: Boolean = false,
    val accessToken: String = ""
)
