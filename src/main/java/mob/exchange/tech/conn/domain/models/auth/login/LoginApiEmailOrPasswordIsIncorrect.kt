/*
 * Singleton LoginApiResult case with no payload, so all references point to one instance.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginApiEmailOrPasswordIsIncorrect : LoginApiResult()
