/*
 * A singleton SignUpConfirmResult case with no data, so callers can branch on it in an exhaustive
 * when.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object EmailIsConfirmed: SignUpConfirmResult()
