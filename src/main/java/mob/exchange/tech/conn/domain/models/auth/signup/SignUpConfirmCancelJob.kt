/*
 * A SignUpConfirmResult object with no fields, separate from the cancel-job cases of the other two
 * hierarchies.
 */
package mob.exchange.tech.conn.domain.models.auth.signup

object SignUpConfirmCancelJob: SignUpConfirmResult()
