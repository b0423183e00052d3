/*
 * Home screen for the storage-server role. onCreate first chooses the storage volume, then shows
 * free space, total space and the stored file count, starts AirService and restores the server
 * switch from the "serverSwitch" config. While the switch is on, a full wake lock is held through
 * getLock; turning it off or destroying the activity releases it through releaseWakeLock. The QR
 * button shows every local address with port + 1 followed by a token for pairing.
 */
package com.dramerel.elephant.ui.server;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.dramerel.elephant.AirService;
import com.dramerel.elephant.R;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.QRCodeUtil;
import com.dramerel.elephant.db.domain.FileDomain;
import com.dramerel.elephant.ui.client.ClientSettingActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ServerIndexActivity extends AppCompatActivity {

    private final String TAG = "ServerIndexActivity";


    // control
    Button mBtnShowQR;
    SwitchCompat mSwcServerSwitch;
    TextView mTvDosage;
    Button mBtnSetting;

    // Lock Control
    PowerManager.WakeLock mWakeLock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_index);

        // control init
        initUI();


        // pick the storage directory
        getStoragePath();

        // getStoragePath must have run first, since it sets the file these sizes come from.
        long totalSize = MyApplication.getStorageFile().getTotalSpace();
        long freeSize = MyApplication.getStorageFile().getFreeSpace();

        List<FileDomain> allFileList = MyApplication.getFileDao().findAll();

        // Joins free size, total size and the number of stored files with slashes.
        String dosage = String.format(
                "%s/%s/%d",
                CommonUtil.convertFileSize(freeSize),
                CommonUtil.convertFileSize(totalSize),
                allFileList.size()
        );

        // control listener
        mTvDosage.setText(dosage);

        // 启动AirService
        startService(new Intent(getApplicationContext(), AirService.class));

        // 锁机制
        if(CommonUtil.getConfig("serverSwitch").equals("1")) {
            // 如果当前是开的
            mSwcServerSwitch.setChecked(true);
            getLock(getApplicationContext());
        } else {
            // 如果当前是关的
            mSwcServerSwitch.setChecked(false);
        }

        // The listener is attached after the restore above, so restoring the state does not write
        // the config again.
        mSwcServerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                CommonUtil.setConfig("serverSwitch", "1");
                getLock(getApplicationContext());
            } else {
                CommonUtil.setConfig("serverSwitch", "0");
                releaseWakeLock();
            }
        });

        mBtnShowQR.setOnClickListener(view -> {
            if(MyApplication.getMyIpList().isEmpty()) {
                Toast.makeText(getApplicationContext(), "未获得IPv6地址，请检查网络", Toast.LENGTH_SHORT).show();
                return;
            }
            ImageView qrcodeView = new ImageView(this);

            StringBuilder qrCodeStr = new StringBuilder();
            for(String ip : MyApplication.getMyIpList()) {
                // Each address becomes "[ip]:port+1|" before the token; two addresses and port
                // 8000 give "[a]:8001|[b]:8001|token".
                qrCodeStr.append("[").append(ip).append("]:").append(MyApplication.getPort() + 1).append("|");
            }
            qrCodeStr.append(MyApplication.genToken());

            Bitmap myQRCodeBitmap = QRCodeUtil.createQRCodeBitmap(qrCodeStr.toString(), 700, 700);
            qrcodeView.setImageBitmap(myQRCodeBitmap);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(qrcodeView);
            builder.show();

            Toast.makeText(getApplicationContext(), "请使用象存客户端扫码连接配对，二维码有效期为60秒", Toast.LENGTH_LONG).show();
        });

        mBtnSetting.setOnClickListener(view -> {
            // 打开设置Activity
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ClientSettingActivity.class);
            startActivity(intent);
        });
    }

    // back is disabled
    @Override
    public void onBackPressed() {
    }

    // a new instance takes the lock again if the switch is on
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the lock so it does not outlive this activity.
        releaseWakeLock();
    }

    private void initUI() {
        mBtnShowQR = findViewById(R.id.btn_showQR);
        mSwcServerSwitch = findViewById(R.id.swc_serverSwitch);
        mTvDosage = findViewById(R.id.tV_dosage);
        mBtnSetting = findViewById(R.id.btn_setting);
    }

    // select the storage place: prefer non-emulated storage, then the larger one
    private void getStoragePath() {

        // permission
        ActivityCompat.requestPermissions(ServerIndexActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE}, 1);

        // One app-specific directory per shared or external volume; unavailable volumes appear as
        // null.
        List<File> externalStorageList = Arrays.asList(getExternalFilesDirs(Environment.MEDIA_MOUNTED));

        File maxStorage = null;
        for(File file : externalStorageList) {
            // a volume that is not available now has no entry
            if(file == null) {
                continue;
            }
            if(maxStorage == null) {
                maxStorage = file;
            } else {
                // A candidate wins when it is off "/storage/emulated/0" and the current pick is on
                // it, or when it is off it and larger. An emulated 64 GB dir followed by a 32 GB
                // card picks the card; cards of 32 GB and 128 GB pick the 128 GB one; an emulated
                // dir never replaces another pick.
                if (
                        (
                                !file.getAbsolutePath().startsWith("/storage/emulated/0")
                                        &&
                                        maxStorage.getAbsolutePath().startsWith("/storage/emulated/0")
                        )
                                ||
                                (
                                        file.getTotalSpace() > maxStorage.getTotalSpace()
                                                &&
                                                !file.getAbsolutePath().startsWith("/storage/emulated/0")
                                )
                ) {
                    maxStorage = file;
                }
            }
        }

        if(maxStorage != null) {
            MyApplication.setStorageFile(maxStorage);
        } else {
            // Used only when every entry was null.
            MyApplication.setStorageFile(getApplicationContext().getExternalFilesDir(""));
        }
        CommonUtil.insertLog("存储路径："+ MyApplication.getMyStoragePath() + "Total space: "+MyApplication.getStorageFile().getTotalSpace()+"Free space:"+MyApplication.getStorageFile().getFreeSpace());
    }

    private void getLock(Context context) {
        // The null check keeps a second acquire from leaking a lock; acquire has no timeout, so
        // the lock is held until releaseWakeLock.
        if(mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and CPU on while the server switch is on; the tag is
            // AirService's class name.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, AirService.class.getName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if(mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

}
