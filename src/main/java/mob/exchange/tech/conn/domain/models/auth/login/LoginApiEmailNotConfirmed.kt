/*
 * Data-free LoginApiResult case matched by type in a `when` over LoginApiResult.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginApiEmailNotConfirmed : LoginApiResult()
