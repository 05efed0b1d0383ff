/*
 * Data-free LoginApiResult case represented by one shared object instance.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginApiRevokeSuccess : LoginApiResult()
