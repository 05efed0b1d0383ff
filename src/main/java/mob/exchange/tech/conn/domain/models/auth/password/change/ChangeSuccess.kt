/*
 * Singleton ChangePasswordResult case for a password change that succeeded.
 */
package mob.exchange.tech.conn.domain.models.auth.password.change

object ChangeSuccess: ChangePasswordResult()
