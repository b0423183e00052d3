/*
 * Startup screen that prepares shared app state and routes the device to server or client mode.
 * onCreate binds the views and shows a non-cancelable privacy dialog until the user has agreed
 * once. It then loads or creates the Curve25519 key pair in MyApplication and fills any empty DAO
 * slots there. A stored asServer value of "1" or "0" starts ServerIndexActivity or
 * ClientInitActivity at once. Any other value leaves the switch and description for the user, and
 * the start button saves the choice before launching the same target.
 */
package com.dramerel.elephant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.dramerel.elephant.R;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.db.dao.AddressDao;
import com.dramerel.elephant.db.dao.FileDao;
import com.dramerel.elephant.db.dao.IpDao;
import com.dramerel.elephant.db.dao.SecretKeyDao;
import com.dramerel.elephant.db.dao.WhomDao;
import com.dramerel.elephant.db.dao.WordsDao;
import com.dramerel.elephant.ui.client.ClientInitActivity;
import com.dramerel.elephant.ui.server.ServerIndexActivity;

import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

public class InitActivity extends AppCompatActivity {
    private final String TAG = "InitActivity";
    Button mBtnStart;
    SwitchCompat mSwcAsServer;
    TextView mTVDescription;
    /**
     * Chosen mode. It starts as server, so on first run the switch and description default to
     * server mode.
     */
    boolean isServer = true;
    /**
     * Key in the package-named preferences file that records agreement to the privacy dialog; when
     * it is absent, it reads as false.
     */
    private static final String PREF_PRIVACY_SHOWN = "pref_privacy_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        initUI();
        // The dialog does not pause onCreate: keys, DAOs and routing below all run while it is
        // still on screen.
        if(!isPrivacyShown()) {
            showPrivacyDialog();
        }
        // setKey runs first because it installs the default SharedPreferences into MyApplication
        // ahead of every CommonUtil.getConfig call in this class.
        setKey();
        initDao();

        // "1" opens the server home and "0" the client setup; any other value, such as an unset
        // one, keeps this screen so the user can pick. finish is not called, so this activity
        // stays beneath the one started.
        String asServer = CommonUtil.getConfig("asServer");
        if (asServer.equals("1")) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ServerIndexActivity.class);
            startActivity(intent);
        } else if (asServer.equals("0")) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ClientInitActivity.class);
            startActivity(intent);
        } else {
            // The switch and description are synced to the default before the listener is
            // attached, so this setChecked triggers no listener call.
            mSwcAsServer.setChecked(isServer);
            if (isServer) {
                mTVDescription.setText("服务端模式：将本设备的存储资源共享给配对的客户端设备");
            } else {
                mTVDescription.setText("客户端模式：扫码配对服务端设备，将本设备的数据存储至服务端");
            }
        }

        // Keeps isServer and the description text in step with the switch; nothing is saved until
        // the start button is pressed.
        mSwcAsServer.setOnCheckedChangeListener((compoundButton, b) -> {
            isServer = b;
            if (isServer) {
                mTVDescription.setText("服务端模式：将本设备的存储资源共享给配对的客户端设备");
            } else {
                mTVDescription.setText("客户端模式：扫码配对服务端设备，将本设备的数据存储至服务端");
            }
        });

        // Persists the choice as "1" (server) or "0" (client), so later launches route straight
        // from the asServer check in onCreate, then opens the matching activity.
        mBtnStart.setOnClickListener(v -> {
            if (isServer){
                CommonUtil.setConfig("asServer","1");
            } else {
                CommonUtil.setConfig("asServer","0");
            }
            Intent intent = new Intent();
            if (isServer) {
                intent.setClass(getApplicationContext(), ServerIndexActivity.class);
            } else {
                intent.setClass(getApplicationContext(), ClientInitActivity.class);
            }
            startActivity(intent);
        });
    }

    private void initUI() {
        mBtnStart = findViewById(R.id.btn_start);
        mSwcAsServer = findViewById(R.id.swc_asServer);
        mTVDescription = findViewById(R.id.tV_Description);
    }

    /**
     * Loads the saved Base64 key strings into MyApplication when they are non-empty. If
     * MyApplication still holds no private key afterwards, a new Curve25519 pair is generated, but
     * only when none is stored. The new pair is saved under privateKey and publicKey and then set
     * in MyApplication.
     */
    private void setKey() {
        MyApplication.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        String privateKey = CommonUtil.getConfig("privateKey");
        String publicKey = CommonUtil.getConfig("publicKey");
        if (!privateKey.equals("")) {
            MyApplication.setPrivateKeyStr(privateKey);
        }
        if (!publicKey.equals("")) {
            MyApplication.setPublicKeyStr(publicKey);
        }

        if (MyApplication.getPrivateKeyStr() == null) {
            if (privateKey.equals("")) {
                Curve25519KeyPair keyPair = Curve25519.getInstance(Curve25519.BEST).generateKeyPair();
                // Base64.DEFAULT wraps lines and appends a newline, so a 32-byte key becomes 44
                // Base64 characters plus that trailing newline, and the string is stored and
                // shared with it.
                privateKey = new String(Base64.encode(keyPair.getPrivateKey(), Base64.DEFAULT));
                publicKey = new String(Base64.encode(keyPair.getPublicKey(), Base64.DEFAULT));
                CommonUtil.setConfig("privateKey", privateKey);
                CommonUtil.setConfig("publicKey", publicKey);
            }
            MyApplication.setPrivateKeyStr(privateKey);
            MyApplication.setPublicKeyStr(publicKey);
        }
    }

    /**
     * Fills each MyApplication DAO slot only when it is empty, so returning to this screen keeps
     * the existing instances; the application context is passed rather than this activity.
     */
    private void initDao(){
        if (MyApplication.getWhomDao() == null) {
            MyApplication.setWhomDao(WhomDao.getInstance(getApplicationContext()));
        }
        if (MyApplication.getIpDao() == null) {
            MyApplication.setIpDao(IpDao.getInstance(getApplicationContext()));
        }
        if (MyApplication.getAddressDao() == null) {
            MyApplication.setAddressDao(AddressDao.getInstance(getApplicationContext()));
        }
        if (MyApplication.getSecretKeyDao() == null) {
            MyApplication.setSecretKeyDao(SecretKeyDao.getInstance(getApplicationContext()));
        }

        if (MyApplication.getWordsDao() == null) {
            MyApplication.setWordsDao(WordsDao.getInstance(getApplicationContext()));
        }

        if (MyApplication.getFileDao() == null) {
            MyApplication.setFileDao(FileDao.getInstance(getApplicationContext()));
        }
    }

    /**
     * Opens the privacy policy screen; the dialog's clickable span starts the same activity on its
     * own.
     */
    private void showPrivacyPolicyPage() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the agreement flag from a preferences file named after the package, separate from the
     * default preferences used by setKey; it is false until setPrivacyShown has run.
     */
    private boolean isPrivacyShown() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_PRIVACY_SHOWN, false);
    }

    /**
     * apply writes asynchronously, so the flag is visible in memory at once and reaches disk
     * shortly after.
     */
    private void setPrivacyShown() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putBoolean(PREF_PRIVACY_SHOWN, true).apply();
    }

    /**
     * Builds a dialog whose message links the 《隐私政策》 marker to PrivacyPolicyActivity. Agreeing
     * stores the flag and refusing finishes this activity, and setCancelable(false) stops back
     * presses or outside taps from closing it without a choice.
     */
    private void showPrivacyDialog() {
        SpannableString spannableInfo = new SpannableString("我们承诺将在严格遵守相关法律法规的前提下保护您的信息安全，在您使用本应用时，我们会向您申请或获取IP、存储、摄像头权限。请知悉，您同意本弹窗内容并不代表响应权限开启，我们会在您使用到响应业务功能时，再次弹窗并确认获取您的同意后开启。点击同意，将是为您已阅读并同意《隐私政策》及上述内容。请您仔细阅读。");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState( TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn in the theme link colour and underlined.
                ds.setUnderlineText(true);
            }
        };
        // The span covers exactly the marker: 《, four characters and 》 make six, so end is start +
        // 6. The marker is part of the constant text, so indexOf does not return -1 here.
        int start = spannableInfo.toString().indexOf("《隐私政策》");
        int end = start + 6;
        spannableInfo.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage(spannableInfo)
                .setPositiveButton("同意并继续", (dialog1, which) -> {
                    setPrivacyShown();
                })
                .setNegativeButton("不同意", (dialog1, which) -> {
                    finish();
                })
                .setCancelable(false)
                .create();

        // The message TextView only exists once the dialog is shown, so the movement method is set
        // afterwards; without it the span would not receive taps.
        dialog.show();

        // Set click event for the clickable span
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
