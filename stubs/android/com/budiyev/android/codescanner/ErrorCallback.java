// Local stand-in of code-scanner (ErrorCallback) for this project.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
