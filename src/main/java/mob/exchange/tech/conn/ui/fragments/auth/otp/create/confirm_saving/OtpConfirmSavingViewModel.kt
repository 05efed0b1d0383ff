/*
 * Drives OtpConfirmSavingState from a single activate call. The init block seeds the state with
 * any code already activated, so a recreated screen shows it again. confirm skips the call when
 * the cache already holds such a code. Otherwise it shows progress and runs activate through
 * executeTask, which cancels any earlier call. The result is then mapped to one of four states.
 * Only a successful activation writes to the cache.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.create.confirm_saving

import mob.exchange.tech.conn.data.repository.auth.otp.OtpCreationCache
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.ui.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "OtpConfirmSavingViewModel"

/**
 * Activates the new OTP with the code from the authenticator. Once activated, the code and the
 * access token stay in the creation cache, and a later confirm only moves on.
 */
class OtpConfirmSavingViewModel(
    private val interactor: IOtpInteractor,
    private val cache: OtpCreationCache
) : BaseAuthViewModel<OtpConfirmSavingState>() {

    init {
        state.value = OtpConfirmSavingState(activatedOtp = cache.activatedOtp.orEmpty())
    }

    fun confirm(otpId: Long, code: String) {
        // orEmpty turns a missing cached code into "", so an empty string means nothing has been
        // activated yet.
        val activated = cache.activatedOtp.orEmpty()
        if (activated.isNotEmpty()) {
            state.value = OtpConfirmSavingState(activatedOtp = activated, goForward = true)
            return
        }
        state.value = OtpConfirmSavingState(inProgress = true)
        executeTask {
            val result = interactor.activate(otpId, code)
            val activate = result.result
            state.value = when {
                // A cancelled call resets to a blank state and reports no error.
                result.isCancelled -> OtpConfirmSavingState()
                // wrongOtp is checked before the non-null branch, so a wrong-code reply is never
                // treated as a success.
                activate?.wrongOtp == true -> OtpConfirmSavingState(wrongCode = true)
                activate != null -> {
                    cache.activateOtp(activate.accessToken, code)
                    OtpConfirmSavingState(activatedOtp = code, goForward = true)
                }
                else -> {
                    // The error state is set even when result.error is null; only the logging is
                    // skipped.
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    OtpConfirmSavingState(error = true)
                }
            }
        }
    }
}
