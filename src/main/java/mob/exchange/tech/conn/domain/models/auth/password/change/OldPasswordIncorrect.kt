/*
 * Singleton ChangePasswordResult case signalling that the old password was not accepted.
 */
package mob.exchange.tech.conn.domain.models.auth.password.change

object OldPasswordIncorrect: ChangePasswordResult()
