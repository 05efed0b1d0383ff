/*
 * Activates an OTP entry: id is sent as otp_id along with the passcode.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.otp.request

import com.google.gson.annotations.SerializedName

data class ActivateTotpRequest(
    @SerializedName("otp_id")
    val id: Long,
    val passcode: String,
)
