/*
 * Activation state of an OTP, the type of the status field in Otp.
 */
package mob.exchange.tech.conn.domain.models.auth.otp

enum class OtpStatus {
    NOT_ACTIVE, ACTIVE
}
