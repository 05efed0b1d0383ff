package mob.exchange.tech.conn.ui.fragments.auth;

import androidx.lifecycle.MutableLiveData;
import kotlinx.coroutines.Job;

/**
 * Base of the auth screens' view models: one screen state and the current task job. In Java so
 * that Kotlin callers may use both getState() and state.
 */
public abstract class BaseAuthViewModel<S> extends AuthTaskViewModel {

    private final MutableLiveData<S> state = new MutableLiveData<>();

    public MutableLiveData<S> getState() {
        return state;
    }

    public Job getCurrentJob() {
        return getTaskJob();
    }

    public void setCurrentJob(Job job) {
        // This replaces the stored job without cancelling the previous one, unlike executeTask.
        setTaskJob(job);
    }

    /** Cancels the running task, if any. */
    public void cancelTask() {
        Job job = getTaskJob();
        // cancel(null) is the Java form of cancel() with no cause.
        if (job != null) job.cancel(null);
    }
}
