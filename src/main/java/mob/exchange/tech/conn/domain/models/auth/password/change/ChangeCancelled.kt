/*
 * Singleton ChangePasswordResult case for a password change that was cancelled.
 */
package mob.exchange.tech.conn.domain.models.auth.password.change

object ChangeCancelled: ChangePasswordResult()
