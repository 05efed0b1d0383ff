/*
 * Login request body carrying the email, the password and an OTP backup password under
 * otp_backup_password.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.login.request

import com.google.gson.annotations.SerializedName

data class LoginBackupRequest(
    val email: String,
    val password: String,
    @SerializedName("otp_backup_password")
    val otp_backup_password: String
)
