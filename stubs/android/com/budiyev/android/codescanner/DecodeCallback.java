// Local stand-in of code-scanner (DecodeCallback) for this project.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
