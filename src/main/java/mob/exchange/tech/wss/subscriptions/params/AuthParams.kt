/*
 * Authentication params serialized by Gson under the snake_case keys shown, with type defaulting
 * to "Basic".
 */
package mob.exchange.tech.wss.subscriptions.params

import com.google.gson.annotations.SerializedName

data class AuthParams(
    @SerializedName("type") var type: String = "Basic",
    @SerializedName("api_key") var apiKey: String,
    @SerializedName("secret_key") var secretKey: String
) : Params
