/*
 * Stateless LoginResult case; `is` and `==` checks on it behave the same.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object EmailIsIncorrect : LoginResult()
