/*
 * A SignUpConfirmResult case with an optional throwable and message that both default to null;
 * equality compares both fields.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

data class SignUpConfirmError(
    val error: Throwable? = null,
    val message: String? = null
): SignUpConfirmResult()
