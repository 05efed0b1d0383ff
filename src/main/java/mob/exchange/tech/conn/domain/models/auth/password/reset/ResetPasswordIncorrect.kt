/*
 * A data-free singleton ResetPasswordResult case; there is exactly one instance, so comparisons
 * with == are reliable.
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

object ResetPasswordIncorrect: ResetPasswordResult()
