/*
 * Runs a session logout in the view model's coroutine scope and posts the outcome to onLogout; any
 * exception from the interactor is posted as false.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.domain.interactors.auth.session.ISessionInteractor

class SettingsViewModel(
    private val sessionInteractor: ISessionInteractor
) : ViewModel() {

    private var currentJob: Job? = null

    var onLogout = MutableLiveData<Boolean>()

    fun logout() {
        // Cancelling the earlier job means only the latest logout call can post a result.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            try {
                onLogout.value = sessionInteractor.logout()
            } catch (e: Exception) {
                onLogout.value = false
            }
        }
    }
}
