/*
 * LoginApiResult carrying private and public key strings; data class equality compares both
 * fields.
 */
package mob.exchange.tech.conn.domain.models.auth.login

data class LoginApiKeys(
    val private_key: String,
    val public_key: String
) : LoginApiResult()
