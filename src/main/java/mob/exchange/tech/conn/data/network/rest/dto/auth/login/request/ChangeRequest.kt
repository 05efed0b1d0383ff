/*
 * Request body pairing a token with a new password, which is sent as new_password.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.request

import com.google.gson.annotations.SerializedName

data class ChangeRequest(
    val token: String,
    @SerializedName("new_password")
    val password: String
)
