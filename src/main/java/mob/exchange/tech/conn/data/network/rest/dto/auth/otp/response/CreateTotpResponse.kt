/*
 * Carries a new TOTP's backup password, numeric id and link, with each JSON key pinned for Gson by
 * SerializedName.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.response

import com.google.gson.annotations.SerializedName

data class CreateTotpResponse(
    @SerializedName("backup_password")
    val backup_password: String,
    // Идентификатор пароля.
    @SerializedName("otp_id")
    val otp_id: Long,
    @SerializedName("otp_link")
    val otp_link: String
)
