/*
 * Holds the state class and the first creation step. createOtp sets progress, then runs the
 * request through executeTask, which cancels any request still running. A cancelled request resets
 * the state. A returned OTP is saved with cache.createOtp before created is signalled. Any other
 * outcome logs the error, if there is one, and signals an error.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.decription

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "OtpDescriptionViewModel"

/**
 * created and error are one-shot; inProgress is a plain value.
 */
class OtpDescriptionState(val inProgress: Boolean = false, created: Boolean = false, error: Boolean = false) {
    /**
     * Each flag is wrapped in an Action; the fragment reads it through once.
     */
    val created = Action(created)
    val error = Action(error)
}

/**
 * First step of 2FA creation: asks the server for a new OTP and keeps it in the creation cache.
 */
class OtpDescriptionViewModel(
    private val interactor: IOtpInteractor,
    private val cache: OtpCreationCache = OtpCreationCache
) : BaseAuthViewModel<OtpDescriptionState>() {

    fun createOtp() {
        state.value = OtpDescriptionState(inProgress = true)
        executeTask {
            val result = interactor.createOtp()
            val meta = result.result
            state.value = when {
                result.isCancelled -> OtpDescriptionState()
                meta != null -> {
                    // The OTP is stored before the created state is emitted, so the cache holds it
                    // by the time the fragment reacts.
                    cache.createOtp(meta)
                    OtpDescriptionState(created = true)
                }
                else -> {
                    // A missing result with no error object still ends in the error state, just
                    // without logging.
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    OtpDescriptionState(error = true)
                }
            }
        }
    }
}
