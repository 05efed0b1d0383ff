/*
 * Snapshot of a KYC screen's state: a value, a progress flag, and success and error flags each
 * wrapped in an Action.
 */
package mob.exchange.tech.conn.ui.fragments.kyc

import mob.exchange.tech.conn.domain.models.common.single_event.Action

class KycUiState<out T>(
    val state: T,
    val inProgress: Boolean = false,
    isSuccess: Boolean = false,
    isError: Boolean = false
) {
    val success = Action(isSuccess)

    val isError = Action(isError)
}
