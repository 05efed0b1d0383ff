/*
 * A SignUpConfirmResult object with no fields; its one instance stands for this case everywhere it
 * is returned.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object EmailTokenIsExpired: SignUpConfirmResult()
