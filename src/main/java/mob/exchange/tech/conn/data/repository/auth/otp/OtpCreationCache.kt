/*
 * Keeps process-wide state for a passcode being set up, writable only through its methods:
 * creation stores metadata, activation stores the token and activated value together, and clear()
 * resets all three to null.
 */
package mob.exchange.tech.conn.data.repository.auth.otp

import mob.exchange.tech.conn.domain.models.auth.otp.OtpMeta

object OtpCreationCache {
    var otpMeta: OtpMeta? = null
        private set
    var activatedOtp: String? = null
        private set
    var accessToken: String? = null
        private set

    fun createOtp(otpMeta: OtpMeta) {
        this.otpMeta = otpMeta
    }

    fun activateOtp(accessToken: String, activatedOtp: String) {
        this.accessToken = accessToken
        this.activatedOtp = activatedOtp
    }

    fun clear() {
        otpMeta = null
        activatedOtp = null
        accessToken = null
    }
}
