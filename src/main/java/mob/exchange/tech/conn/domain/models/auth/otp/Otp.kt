/*
 * Holds one OTP entry: its creation time, name, numeric id and activation status.
 */
package mob.exchange.tech.conn.domain.models.auth.otp

data class Otp(
    val created: Long,
    val name: String,
    val otpId: Long,
    val status: OtpStatus
)
