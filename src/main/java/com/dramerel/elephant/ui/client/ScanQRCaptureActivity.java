/*
 * Opens the ZXing embedded barcode scanner screen with its orientation locked to portrait, set
 * right after the parent activity's onCreate.
 */
package com.dramerel.elephant.ui.client;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanQRCaptureActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 这里来锁定方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
