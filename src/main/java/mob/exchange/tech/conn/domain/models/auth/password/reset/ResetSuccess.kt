/*
 * A singleton ResetPasswordResult case; it holds no payload, unlike ResetPasswordError, which
 * carries a throwable and a message.
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

object ResetSuccess: ResetPasswordResult()
