/*
 * A singleton SignUpApiResult case with no payload, distinct from the SignUpEmailIsSent case of
 * SignUpResult.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpApiEmailIsSent: SignUpApiResult()
