/*
 * Describes one TOTP entry by creation time, name, numeric id and status string.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response

data class TotpResponse(
    val created: Long,
    val name: String,
    val otp_id: Long,
    val status: String
)
