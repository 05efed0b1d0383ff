/*
 * Request body that deletes the OTP entry otp_id, confirmed by passcode.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request

data class DeleteTotpRequest(
    val otp_id: Long,
    val passcode: String,
)
