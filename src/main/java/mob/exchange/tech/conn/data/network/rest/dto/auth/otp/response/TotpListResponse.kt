/*
 * Wraps the list of TOTP entries read from the response's data field.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response

data class TotpListResponse(
    val data: List<TotpResponse>
)
