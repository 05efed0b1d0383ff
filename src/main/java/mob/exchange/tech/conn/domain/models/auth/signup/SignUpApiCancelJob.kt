/*
 * A singleton SignUpApiResult case that carries nothing and is told apart from the others only by
 * its type.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpApiCancelJob: SignUpApiResult()
