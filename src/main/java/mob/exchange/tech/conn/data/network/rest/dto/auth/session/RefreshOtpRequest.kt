package mob.exchange.tech.conn.data.network.rest.dto.auth.session

import com.google.gson.annotations.SerializedName

/**
 * RefreshOtpRequest creation model
 *
 * @param session The session string
 * @param passcode The passcode string
 */

data class RefreshOtpRequest(
    @SerializedName("session")
    val session: String? = null,
    @SerializedName("passcode")
    val passcode: String? = null
)
