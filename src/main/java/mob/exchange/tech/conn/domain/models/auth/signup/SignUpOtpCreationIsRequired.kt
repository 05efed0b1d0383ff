/*
 * A singleton SignUpResult case with no data, separate from the SignUpOtpIsRequired case.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpOtpCreationIsRequired: SignUpResult()
