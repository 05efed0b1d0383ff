/*
 * Singleton password-reset result signalling that the reset was cancelled.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.reset

object ResetApiCancel : ResetPasswordApiResult()
