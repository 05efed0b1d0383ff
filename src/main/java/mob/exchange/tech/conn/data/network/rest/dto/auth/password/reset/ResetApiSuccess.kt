/*
 * Singleton password-reset result reporting that the reset succeeded.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset

object ResetApiSuccess : ResetPasswordApiResult()
