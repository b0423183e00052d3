/*
 * Entry activity that immediately opens InitActivity and finishes itself, so it does not remain on
 * the back stack. Its private helpers are not called from onCreate: a timer that restarts
 * AirService, wake lock acquire and release, and a key-pair loader using the "elephant"
 * preferences file.
 */
package com.dramerel.elephant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dramerel.elephant.AirService;
import com.dramerel.elephant.AndServerManager;
import com.dramerel.elephant.R;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";
    private AndServerManager mAndServerManager;
    private String TOKEN;
    private String privateKeyStr;
    private String publicKeyStr;
    PowerManager.WakeLock mWakeLock;
    /**
     * The timer and its task are created lazily in timeLoop and reused on later calls.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), InitActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Schedules a check 100 ms after the call and then every 10000 ms. Each check starts
     * AirService whenever its isRunning flag is false and logs the restart through
     * CommonUtil.insertLog.
     */
    private void timeLoop() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!AirService.isRunning) {
                        CommonUtil.insertLog("Restart AirService by MainActivity");
                        startService(new Intent(getApplicationContext(), AirService.class));
                    }
                }
            };
        }
        mTimer.schedule(mTimerTask, 100, 10000);
    }

    /**
     * 获取Wake Lock
     */
    private void getLock(Context context) {
        // Only the first call creates and acquires the lock; FULL_WAKE_LOCK keeps screen and CPU
        // on, and the lock is tagged with the AirService class name.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, AirService.class.getName());
            mWakeLock.acquire();
        }
    }

    /**
     * 释放Wake Lock
     */
    private void releaseWakeLock() {
        // Releases the lock only if getLock has created one.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * Uses the keys already in MyApplication when present. Otherwise it reads the "elephant"
     * preferences file, generates and saves a new Base64 Curve25519 pair when no private key is
     * stored, then publishes both keys to MyApplication. Either way the fields end up holding the
     * pair, and the public key and its decoded bytes are logged.
     */
    private void registerSecretKey() {
        if (MyApplication.getPrivateKeyStr() == null) {
            SharedPreferences spf = getSharedPreferences("elephant", MODE_PRIVATE);
            privateKeyStr = spf.getString("privateKey", "");
            publicKeyStr = spf.getString("publicKey", "");
            if (privateKeyStr.equals("")) {
                SharedPreferences.Editor editor = spf.edit();
                Curve25519KeyPair keyPair = Curve25519.getInstance(Curve25519.BEST).generateKeyPair();
                privateKeyStr = new String(Base64.encode(keyPair.getPrivateKey(), Base64.DEFAULT));
                publicKeyStr = new String(Base64.encode(keyPair.getPublicKey(), Base64.DEFAULT));
                editor.putString("privateKey", privateKeyStr);
                editor.putString("publicKey", publicKeyStr);
                editor.apply();
            }
            MyApplication.setPrivateKeyStr(privateKeyStr);
            MyApplication.setPublicKeyStr(publicKeyStr);
        } else {
            privateKeyStr = MyApplication.getPrivateKeyStr();
            publicKeyStr = MyApplication.getPublicKeyStr();
        }
        Log.i(TAG, "publicKey:" + publicKeyStr);
        Log.i(TAG, "publicKey byte:" + Arrays.toString(Base64.decode(publicKeyStr, Base64.DEFAULT)));
    }
}
