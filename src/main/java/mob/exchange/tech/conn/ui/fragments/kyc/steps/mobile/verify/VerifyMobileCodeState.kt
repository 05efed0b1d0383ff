/*
 * Holds the verify-code UI state; the two error flags are wrapped in Action objects, while code,
 * inProgress and success stay plain values.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class VerifyMobileCodeState(
    val code: String = "",
    val inProgress: Boolean = false,
    isError: Boolean = false,
    codeIsIncorrect: Boolean = false,
    val success: Boolean = false
) {
    val isError = Action(isError)
    val codeIsIncorrect = Action(codeIsIncorrect)
}
