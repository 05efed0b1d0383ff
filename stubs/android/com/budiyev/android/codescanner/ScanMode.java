// Local stand-in of code-scanner (ScanMode) for this project.
package com.budiyev.android.codescanner;

/** SINGLE stops the preview after one decoded code, CONTINUOUS keeps decoding, PREVIEW only previews. */
public enum ScanMode { SINGLE, CONTINUOUS, PREVIEW }
