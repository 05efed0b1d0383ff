/*
 * Data-free LoginResult case; as an object, every reference is the same instance.
 */
package mob.exchange.tech.conn.domain.models.auth.login

object PasswordIsIncorrect : LoginResult()
