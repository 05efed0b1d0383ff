/*
 * Singleton password-reset result reporting that the reset token has expired.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset

object ResetApiTokenExpired : ResetPasswordApiResult()
