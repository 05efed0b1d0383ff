/*
 * A ResetPasswordResult case that carries an optional cause; it defaults to a null throwable and
 * the message "Error".
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

data class ResetPasswordError(
    val e: Throwable? = null,
    val message: String? = "Error"
): ResetPasswordResult()
