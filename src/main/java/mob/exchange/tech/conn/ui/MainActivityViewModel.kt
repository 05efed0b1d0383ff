/*
 * Checks the account session and reports the outcome to the activity through two SingleEvent
 * LiveData fields. A check only runs if the user is logged in, and it refreshes the session first.
 * An expired session posts sessionIsExpired and stops. Otherwise, if the current flow is known and
 * is not LOGIN and OTP is disabled, the user is logged out. otpIsDisabled is posted when logout
 * returned true or the network reports connected.
 */
package mob.exchange.tech.conn.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.domain.interactors.auth.otp.IOtpInteractor
import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.navigation.flow.FlowTag

class MainActivityViewModel(
    private val sessionInteractor: ISessionInteractor,
    private val otpInteractor: IOtpInteractor
): ViewModel() {

    private var sessionJob: Job? = null
    var sessionIsExpired = MutableLiveData<SingleEvent<Boolean>>()
    var otpIsDisabled = MutableLiveData<SingleEvent<Boolean>>()

    fun checkAccountSession(currentFlow: FlowTag?) {
        // Only one check runs at a time, so repeated calls while one is in flight do nothing.
        if (sessionJob?.isActive == true) return
        sessionJob = viewModelScope.launch launch@{
            if (!sessionInteractor.userIsLogged()) return@launch
            val refreshSession = sessionInteractor.refresh()
            if (refreshSession.sessionIsExpired) {
                sessionIsExpired.value = SingleEvent(true)
                return@launch
            }
            // A null flow or the login flow skips the OTP check, so no logout happens there.
            if (currentFlow == null || currentFlow == FlowTag.LOGIN) return@launch
            if (!otpInteractor.otpIsDisabled()) return@launch
            // This local shadows the sessionIsExpired field and holds logout's boolean result.
            val sessionIsExpired = sessionInteractor.logout()
            // Report disabled OTP if logout succeeded or the network is still connected
            if (sessionIsExpired || NetworkBroadcast.isConnected() == true) {
                otpIsDisabled.value = SingleEvent(true)
            }
        }
    }
}
