/*
 * Immutable snapshot of the mobile step: the entered code and number plus progress, error,
 * invalid-number and success flags, all defaulting to empty or false.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class SaveMobileState(
    val phoneCode: String = "",
    val phoneNumber: String = "",
    val inProgress: Boolean = false,
    isError: Boolean = false,
    phoneIsInvalid: Boolean = false,
    val success: Boolean = false
) {

    /**
     * Both error flags are stored wrapped in Action rather than as plain booleans.
     */
    val isError = Action(isError)

    val phoneIsInvalid = Action(phoneIsInvalid)
}
