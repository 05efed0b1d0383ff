/*
 * Singleton LoginResult case without a payload, compared by type.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object OtpIsRequired : LoginResult()
