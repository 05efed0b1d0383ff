/*
 * A SignUpApiResult singleton that differs from EmailIsConfirmed, which belongs to the sealed
 * SignUpConfirmResult hierarchy instead.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpApiEmailIsConfirmed: SignUpApiResult()
