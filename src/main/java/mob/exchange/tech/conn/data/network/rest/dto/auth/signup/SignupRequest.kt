/*
 * Email and password sent as the body of the signup call.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.signup

data class SignupRequest(
    val email: String,
    val password: String
)
