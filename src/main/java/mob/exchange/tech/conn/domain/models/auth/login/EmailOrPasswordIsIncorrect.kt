/*
 * LoginResult case without data; one instance serves every use.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object EmailOrPasswordIsIncorrect : LoginResult()
