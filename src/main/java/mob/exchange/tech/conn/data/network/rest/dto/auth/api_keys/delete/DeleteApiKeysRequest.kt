/*
 * Request body that identifies the API key to delete by its public key.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.delete

import com.google.gson.annotations.SerializedName

data class DeleteApiKeysRequest(
    @SerializedName("public_key")
    val publicKey: String,
)
