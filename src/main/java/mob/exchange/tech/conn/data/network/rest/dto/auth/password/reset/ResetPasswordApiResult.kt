/*
 * Sealed base of the password-reset results, so a when expression over its subtypes can be
 * exhaustive.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset

sealed class ResetPasswordApiResult
