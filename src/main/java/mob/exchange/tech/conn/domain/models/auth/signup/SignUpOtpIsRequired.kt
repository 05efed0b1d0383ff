/*
 * A data-free SignUpResult object, matched by type and distinct from SignUpOtpCreationIsRequired.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpOtpIsRequired: SignUpResult()
