/*
 * Logs the user out through the session interactor inside viewModelScope and posts the Boolean
 * outcome to onLogout. Any exception thrown by the interactor is reported as false, so observers
 * always receive a result.
 */
package mob.exchange.tech.conn.ui.fragments.auth.pin

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor

class PinViewModel(
    private val sessionInteractor: ISessionInteractor,
) : ViewModel() {

    private var currentJob: Job? = null
    val onLogout = MutableLiveData<Boolean>()

    fun logout() {
        // Cancelling the previous job means that, after repeated taps, only the latest logout
        // posts a value.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = try {
                sessionInteractor.logout()
            } catch (e: Exception) {
                false
            }
            // viewModelScope runs on the main dispatcher, so setting value directly is allowed
            // here.
            onLogout.value = result
        }
    }
}
