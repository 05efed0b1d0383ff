/*
 * Password update request body that sends the new and old passwords as new_password and
 * old_password.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.request

import com.google.gson.annotations.SerializedName

data class UpdateRequest(
    @SerializedName("new_password")
    val newPassword: String,
    @SerializedName("old_password")
    val oldPassword: String
)
