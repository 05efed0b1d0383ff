/*
 * A sealed root for confirmation cases; a when over its subclasses can be exhaustive without
 * needing an else.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

sealed class SignUpConfirmResult
