// Local stand-in of Google Play services Tasks (Task) for this project.
package com.google.android.gms.tasks;

import android.app.Activity;

/** A task that is already complete, with a result or a failure; listeners run at once. */
public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) { mResult = result; mException = exception; }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forException(Exception e) { return new Task<>(null, e); }

    public boolean isComplete() { return true; }

    public boolean isSuccessful() { return mException == null; }

    public TResult getResult() {
        // A failed Play services Task throws RuntimeExecutionException; here
        // IllegalStateException.
        if (mException != null) throw new IllegalStateException(mException);
        return mResult;
    }

    public Exception getException() { return mException; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }
}
