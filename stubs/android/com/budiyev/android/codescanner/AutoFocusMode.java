// Local stand-in of code-scanner (AutoFocusMode) for this project.
package com.budiyev.android.codescanner;

public enum AutoFocusMode { SAFE, CONTINUOUS }
