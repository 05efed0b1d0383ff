/*
 * Singleton ChangePasswordResult case signalling that the new password was rejected.
 */
package mob.exchange.tech.conn.domain.models.auth.password.change

object NewPasswordIncorrect: ChangePasswordResult()
