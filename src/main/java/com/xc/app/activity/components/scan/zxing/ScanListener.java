/*
 * Receives either a decoded ZXing Result with its Bundle, or the Exception that stopped scanning.
 */
package com.xc.app.activity.components.scan.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

public interface ScanListener {
    void scanResult(Result rawResult, Bundle rawBundle);

    void scanError(Exception e);
}
