/*
 * Confirm-delete screen flags; the fragment resets isError after showing it.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm

class TwoFaConfirmDeleteUiState(
    var isError: Boolean = false,
    var inProgress: Boolean = false,
    val isConfirmed: Boolean = false,
) {

}
