/*
 * Singleton password-change result signalling that the change was cancelled.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.change

object ChangeApiCancel : ChangePasswordApiResult()
