/*
 * Holds the access token and session string returned once a TOTP is activated.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response

data class ActivateTotpResponse(
    val access_token: String,
    val session: String
)
