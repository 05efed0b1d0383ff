/*
 * A singleton SignUpResult case with no data; there is one instance, compared by identity.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpCancelJob: SignUpResult()
