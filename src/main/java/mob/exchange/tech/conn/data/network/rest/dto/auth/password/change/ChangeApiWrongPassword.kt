/*
 * Singleton password-change result reporting that the given password was rejected.
 */
package mob.exchange.tech.conn.data.network.rest.dto.auth.password.change

object ChangeApiWrongPassword : ChangePasswordApiResult()
