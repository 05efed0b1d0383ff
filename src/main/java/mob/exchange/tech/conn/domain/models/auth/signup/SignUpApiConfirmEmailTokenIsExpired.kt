/*
 * A data-free SignUpApiResult object and a separate type from the EmailTokenIsExpired case of
 * SignUpConfirmResult.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpApiConfirmEmailTokenIsExpired: SignUpApiResult()
