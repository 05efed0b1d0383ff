// Local stand-in of Google Play services Tasks (OnCompleteListener) for this project.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
