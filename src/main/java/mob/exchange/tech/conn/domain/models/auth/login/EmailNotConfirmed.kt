/*
 * Singleton LoginResult case that carries no fields, so it matches by type alone.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object EmailNotConfirmed : LoginResult()
