/*
 * Screen state with progress and activated code as plain values, and wrong-code, error and forward
 * navigation wrapped as one-shot Actions.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class OtpConfirmSavingState(
    val inProgress: Boolean = false,
    val activatedOtp: String = "",
    wrongCode: Boolean = false,
    error: Boolean = false,
    goForward: Boolean = false
) {

    val goForward = Action(goForward)

    val wrongCode = Action(wrongCode)

    val error = Action(error)
}
