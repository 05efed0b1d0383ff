/*
 * Singleton password-change result reporting that the change succeeded.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.change

object ChangeApiSuccess : ChangePasswordApiResult()
