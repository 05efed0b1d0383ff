/*
 * A stateless singleton case of ResetPasswordResult; it carries no data, so callers match it by
 * type or identity.
 */
package mob.exchange.tech.conn.domain.models.auth.password.reset

object ResetCancel: ResetPasswordResult()
