/*
 * Stateless LoginResult case with a single shared instance and no fields.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginSuccess : LoginResult()
