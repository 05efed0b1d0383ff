/*
 * Sealed base of the Login results, letting a `when` over them be exhaustive without an else
 * branch.
 */
package mob.exchange.tech.conn.domain.models.auth.login

sealed class LoginResult
