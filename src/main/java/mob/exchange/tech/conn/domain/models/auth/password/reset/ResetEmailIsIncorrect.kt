/*
 * A singleton ResetPasswordResult case with no fields, distinguished from the other cases only by
 * its type.
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

object ResetEmailIsIncorrect: ResetPasswordResult()
