/*
 * Request body that creates a TOTP entry; passcode defaults to null.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request

data class CreateTotpRequest(
    val passcode: String? = null,
)
