/*
 * Sealed base for the LoginApi results, so the compiler knows every subclass and a `when` over it
 * can be exhaustive.
 */
package mob.exchange.tech.conn.domain.models.auth.login

sealed class LoginApiResult
