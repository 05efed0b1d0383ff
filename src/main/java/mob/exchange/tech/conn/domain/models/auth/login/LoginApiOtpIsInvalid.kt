/*
 * Stateless LoginApiResult case; being an object, it compares equal only to itself.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginApiOtpIsInvalid : LoginApiResult()
