/*
 * Holds one verification screen state. inProgress is a plain flag, while error and success are
 * each wrapped in an Action that the fragment reads through once.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.verification

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class OtpVerificationState(
	private val inProgress : Boolean = false,
	error : Boolean = false,
	success : Boolean = false
)
{
	private val error = Action(error)
	private val success = Action(success)


	fun getInProgress() = inProgress

	fun getError() = error

	fun getSuccess() = success
}
