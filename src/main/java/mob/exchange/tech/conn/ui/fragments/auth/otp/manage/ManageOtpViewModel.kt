/*
 * Backs the 2FA management screen with three LiveData streams: the OTP list, creation and
 * deletion. Each operation first sets an in-progress state, then launches a coroutine in
 * viewModelScope and posts either the interactor's result or its error. All three operations share
 * one job slot, so starting any of them cancels whichever one is still running. Deletion takes two
 * steps: setDeleteOtpId must run before deleteOtp.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor

class ManageOtpViewModel(
    private val otpInteractor: IOtpInteractor
) : ViewModel() {

    val otpList = MutableLiveData<TwoFaListState>()
    val createTwoFaState = MutableLiveData<TwoFaCreateState>()
    val deleteTwoFaState = MutableLiveData<TwoFaDeleteState>()

    private var currentJob: Job? = null

    fun loadOtpList() {
        otpList.value = TwoFaListState(inProgress = true)
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            otpInteractor.getOtpList().apply {
                result?.let { result ->
                    otpList.value = TwoFaListState(otpList = result.toMutableList())
                }
                // Error is checked after result, so if both are set, the error state is the one
                // left posted.
                error?.let {
                    otpList.value = TwoFaListState(isError = true)
                }
            }
        }
    }

    fun createOtp(code: String) {
        createTwoFaState.value = TwoFaCreateState(inProgress = true)
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            otpInteractor.createOtp(code).apply {
                result?.let {
                    createTwoFaState.value = TwoFaCreateState(code, false, false, it)
                }
                error?.let {
                    createTwoFaState.value = TwoFaCreateState(isError = true)
                }
            }
        }
    }

    fun setDeleteOtpId(id: Long) {
        deleteTwoFaState.value = TwoFaDeleteState(id = id)
    }

    fun deleteOtp(validationCode: String) {
        // Mutates the existing state and reassigns it so observers are notified; if setDeleteOtpId
        // was never called, the value is null and stays null.
        deleteTwoFaState.value = deleteTwoFaState.value?.apply {
            this.code = validationCode
            inProgress = true
        }

        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            // Without a stored id, the request falls back to id 0.
            otpInteractor.deleteOtp(deleteTwoFaState.value?.id ?: 0L, validationCode).apply {
                result?.let {
                    deleteTwoFaState.value = deleteTwoFaState.value?.apply {
                        inProgress = false
                        // A false result counts as a failure, giving isSuccess false and isError
                        // true.
                        isSuccess = it
                        isError = !it
                    }
                }
                error?.let {
                    deleteTwoFaState.value = deleteTwoFaState.value?.apply {
                        inProgress = false
                        isError = true
                    }
                }
            }
        }
    }
}
