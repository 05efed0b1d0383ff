// Local stand-in of code-scanner (CodeScanner) for this project: no camera; decode(text) feeds the decode callback.
package com.budiyev.android.codescanner;

import android.content.Context;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import java.util.Collections;
import java.util.List;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;

    private final CodeScannerView mView;
    private int mCamera = CAMERA_BACK;
    private List<BarcodeFormat> mFormats = Collections.singletonList(BarcodeFormat.QR_CODE);
    private AutoFocusMode mAutoFocusMode = AutoFocusMode.SAFE;
    private ScanMode mScanMode = ScanMode.SINGLE;
    private boolean mAutoFocusEnabled = true, mFlashEnabled, mPreviewActive;
    private DecodeCallback mDecodeCallback;
    private ErrorCallback mErrorCallback;

    public CodeScanner(Context context, CodeScannerView view) { mView = view; }

    public int getCamera() { return mCamera; }
    public void setCamera(int camera) { mCamera = camera; }
    public List<BarcodeFormat> getFormats() { return mFormats; }
    public void setFormats(List<BarcodeFormat> formats) { mFormats = formats; }
    public AutoFocusMode getAutoFocusMode() { return mAutoFocusMode; }
    public void setAutoFocusMode(AutoFocusMode mode) { mAutoFocusMode = mode; }
    public ScanMode getScanMode() { return mScanMode; }
    public void setScanMode(ScanMode mode) { mScanMode = mode; }
    public boolean isAutoFocusEnabled() { return mAutoFocusEnabled; }
    public void setAutoFocusEnabled(boolean enabled) { mAutoFocusEnabled = enabled; }
    public boolean isFlashEnabled() { return mFlashEnabled; }
    public void setFlashEnabled(boolean enabled) { mFlashEnabled = enabled; }
    public DecodeCallback getDecodeCallback() { return mDecodeCallback; }
    public void setDecodeCallback(DecodeCallback callback) { mDecodeCallback = callback; }
    public ErrorCallback getErrorCallback() { return mErrorCallback; }
    public void setErrorCallback(ErrorCallback callback) { mErrorCallback = callback; }
    public boolean isPreviewActive() { return mPreviewActive; }

    public void startPreview() { mPreviewActive = true; }

    public void stopPreview() { mPreviewActive = false; }

    public void releaseResources() { mPreviewActive = false; }

    /** Hands text to the decode callback as a decoded QR code; in SINGLE mode the preview then stops. */
    public void decode(String text) {
        if (mScanMode == ScanMode.SINGLE) mPreviewActive = false;
        if (mDecodeCallback != null) mDecodeCallback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }
}
