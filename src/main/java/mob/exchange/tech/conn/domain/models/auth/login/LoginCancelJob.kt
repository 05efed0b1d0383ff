/*
 * LoginResult singleton with no payload, matched by type alone.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginCancelJob : LoginResult()
