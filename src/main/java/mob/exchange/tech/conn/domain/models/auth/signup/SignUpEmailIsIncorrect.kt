/*
 * A field-less SignUpResult singleton that is matched by its type alone and carries no details.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpEmailIsIncorrect: SignUpResult()
