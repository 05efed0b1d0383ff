/*
 * Sealed root of the password-change outcomes, so a when over its subclasses can be exhaustive.
 */
package mob.exchange.tech.conn.domain.models.auth.password.change

sealed class ChangePasswordResult
