/*
 * LoginResult case holding no data; its only identity is its type.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object OtpIsInvalid : LoginResult()
