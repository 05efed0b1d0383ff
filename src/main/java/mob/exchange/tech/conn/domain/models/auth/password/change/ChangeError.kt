/*
 * Password-change failure case holding an optional cause and a message that defaults to "Error".
 */
package mob.exchange.tech.conn.domain.models.auth.password.change

data class ChangeError(
    val e: Throwable? = null,
    val message: String? = "Error"
): ChangePasswordResult()
