/*
 * A SignUpResult singleton with no fields, so it carries no detail about which password check
 * failed.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpPasswordIsIncorrect: SignUpResult()
