/*
 * Holds the resend-code UI state; seconds is mutable so the countdown can update it in place.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class ResendMobileCodeState(
    val inProgress: Boolean = false,
    isError: Boolean = false,
    var seconds: Int = 0
) {
    val isError = Action(isError)
}
