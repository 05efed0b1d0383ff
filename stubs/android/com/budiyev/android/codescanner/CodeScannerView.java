// Local stand-in of code-scanner (CodeScannerView) for this project: an empty frame where the camera preview would be.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context) { super(context); }

    public CodeScannerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
