/*
 * Gson-mapped error body with a numeric code, a message and a description, all declared non-null.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response

import com.google.gson.annotations.SerializedName

@Deprecated("Use SocketError.kt instead Error.kt")
data class Error(
    @SerializedName("code") var code: Int,
    @SerializedName("message") var message: String,
    @SerializedName("description") var description: String
)
