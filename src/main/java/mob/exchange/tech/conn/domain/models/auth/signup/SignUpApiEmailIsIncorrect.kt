/*
 * A field-less SignUpApiResult case and a separate type from SignUpEmailIsIncorrect, which extends
 * SignUpResult.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpApiEmailIsIncorrect: SignUpApiResult()
