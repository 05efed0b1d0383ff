/*
 * A sealed root whose subclasses all sit in this package, so a when over it can be exhaustive
 * without an else.
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

sealed class ResetPasswordResult
