/*
 * LoginApiResult case holding no fields; a single object instance is reused everywhere.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object LoginApiCancelJob : LoginApiResult()
