/*
 * A field-less ResetPasswordResult object that can be matched with `is` or compared directly
 * against its single instance.
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

object ResetTokenExpired: ResetPasswordResult()
