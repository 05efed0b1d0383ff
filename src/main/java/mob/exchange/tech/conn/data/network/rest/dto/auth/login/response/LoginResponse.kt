/*
 * Carries a login reply and reads the JSON key access_token into token.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.response

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token")
    val token: String,
    val session: String,
)
