/*
 * Request body for creating an API key; Gson writes expireSec under the JSON key
 * expire_duration_seconds.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.create

import com.google.gson.annotations.SerializedName

data class CreateApiKeysRequest(
    val comment: String = "",
    @SerializedName("expire_duration_seconds")
    val expireSec: Int = 0
)
