/*
 * Sends the delete-OTP confirmation token and posts progress, success or failure to state as
 * screen states.
 */
package mob.exchange.tech.conn.ui.fragments.auth.otp.manage.confirm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor

class ConfirmDeleteOtpViewModel(
    private val otpInteractor: IOtpInteractor
) : ViewModel() {

    private var currentJob: Job? = null
    val state = MutableLiveData<TwoFaConfirmDeleteUiState>()
    val email: String = otpInteractor.getUserEmail()

    fun confirmDelete(token: String) {
        state.value = TwoFaConfirmDeleteUiState(inProgress = true)
        // Only the latest token's outcome reaches state, because a newer call cancels the earlier
        // request after posting its in-progress state.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = otpInteractor.confirmDeleteOtp(token)
            // A false result becomes an error and a true result becomes confirmed. An error posted
            // alongside a result overwrites it. If both are null, the in-progress state remains.
            result.result?.let { data ->
                state.value = TwoFaConfirmDeleteUiState(
                    isError = !data,
                    isConfirmed = data
                )
            }
            if (result.error != null) {
                state.value = TwoFaConfirmDeleteUiState(isError = true)
            }
        }
    }
}
