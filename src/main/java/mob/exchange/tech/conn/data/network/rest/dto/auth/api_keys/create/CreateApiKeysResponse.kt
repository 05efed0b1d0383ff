/*
 * Response holding the generated key pair, which Gson reads from the private_key and public_key
 * JSON fields.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.api_keys.create

import com.google.gson.annotations.SerializedName

data class CreateApiKeysResponse(
    @SerializedName("private_key")
    val privateKey: String,
    @SerializedName("public_key")
    val publicKey: String,
)
