/*
 * Data-free LoginResult case; as an object it has a single shared instance.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object CreateOtp : LoginResult()
