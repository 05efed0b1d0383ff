/*
 * A SignUpResult case with no payload; its single instance can be returned and compared directly.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpEmailIsSent: SignUpResult()
