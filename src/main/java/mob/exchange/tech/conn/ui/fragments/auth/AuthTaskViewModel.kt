package mob.exchange.tech.conn.ui.fragments.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one auth task at a time in the view model scope; starting a task cancels the running one.
 */
abstract class AuthTaskViewModel : ViewModel() {

    protected var taskJob: Job? = null

    protected fun executeTask(block: suspend CoroutineScope.() -> Unit) {
        // The old task is cancelled before it is replaced. Otherwise it could still set state
        // after the new task starts.
        taskJob?.cancel()
        taskJob = viewModelScope.launch(block = block)
    }
}
