/*
 * Holds two file-private constants: a log tag string and a resend delay of 60.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend

private const val ERROR_TAG = "RecoveryConfirmationViewModel"
private const val RESEND_DELAY = 60
