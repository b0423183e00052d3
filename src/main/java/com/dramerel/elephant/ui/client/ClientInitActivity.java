/*
 * Pairs this device with a server node by scanning a QR code, or skips straight to
 * ClientIndexActivity when a server is already stored. The scan button asks for camera permission,
 * the permission callback launches the scanner, and onActivityResult parses the scanned text,
 * probes the listed addresses on a worker thread and hands the first reachable one to register.
 * register runs a two-message WebSocket handshake whose listener stores the server through
 * CommonUtil.saveUser. Meanwhile the worker thread polls the DAO until that record appears, then
 * sends this device's encrypted IP list to the server and opens the index screen. The one-element
 * array inside register is the only state its listener callbacks carry from one message to the
 * next.
 */
package com.dramerel.elephant.ui.client;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dramerel.elephant.AirService;
import com.dramerel.elephant.R;
import com.dramerel.elephant.common.ActionEnum;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.model.RequestVo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class ClientInitActivity extends AppCompatActivity {
    /**
     * Bound in initUI; it only gets a click listener when no server is stored yet.
     */
    Button mBtnScanQR;

    private final String TAG = "ClientInitActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_init);
        // Must run after setContentView, because findViewById searches the layout that was just
        // set.
        initUI();

        // 启动服务
        Intent intent = new Intent(getApplicationContext(), AirService.class);
        // Started on every launch, before the stored-server check, so it also runs on the path
        // that jumps straight to the index screen.
        startService(intent);

        // 判断主节点是否已存在，如果存在则直接进入主页
        if (MyApplication.getWhomDao().existSlave()){
            Intent it = new Intent(ClientInitActivity.this, ClientIndexActivity.class);
            startActivity(it);
            // finish removes this screen, so Back from the index screen does not return to
            // pairing.
            finish();
        }else {
            mBtnScanQR.setOnClickListener((e) -> {
                // Request code 1 is the case that onRequestPermissionsResult matches; the scanner
                // is launched only from there, once the grant arrives.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
            });
        }


    }

    private void initUI(){
        mBtnScanQR = findViewById(R.id.btn_scanQR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {//重写获得结果方法
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed on to super at the end.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled without reading a code.
            if (result.getContents() == null) {
                Toast.makeText(this, "取消扫描", Toast.LENGTH_LONG).show();
            } else {
                // The code holds '|'-separated fields: every field but the last is a host:port
                // address and the last is the pairing token. For "hostA:8081|hostB:8081|abc" the
                // candidates are the two addresses and the token is "abc"; a single field has no
                // token and is rejected below.
                String[] scanResultList = result.getContents().split("\\|");
                if (scanResultList.length < 2){
                    Toast.makeText(this, "二维码异常，请检查确认", Toast.LENGTH_LONG).show();
                    return;
                }
                // Probing and the handshake do network work, so they run on a new thread and every
                // UI update goes back through runOnUiThread.
                new Thread(() -> {
                    try {
                        String sourceAddressList[] = Arrays.copyOfRange(scanResultList, 0, scanResultList.length - 1);
                        String validAddress = null;
                        for (String address : sourceAddressList) {
                            // Splitting at the last colon keeps colons inside the host part
                            // intact; an address with no colon makes substring(0, -1) throw, which
                            // ends in the catch below.
                            int index = address.lastIndexOf(":");
                            // The probe targets the port one below the scanned one, so hostA:8081
                            // is pinged as hostA:8080; the first address that answers is used and
                            // the rest are not tried.
                            if (CommonUtil.pingAddress(address.substring(0, index) + ":" + (Integer.parseInt(address.substring(index + 1)) - 1))){
                                validAddress = address;
                                break;
                            }
                        }
                        if (validAddress == null){
                            runOnUiThread(() -> {
                                Toast.makeText(this, "配对失败，请刷新二维码或检查服务端网络、本机网络", Toast.LENGTH_LONG).show();
                            });
                            return;
                        }
                        String token = scanResultList[scanResultList.length - 1];
                        int index = validAddress.lastIndexOf(":");
                        // register only opens the socket and returns at once; the handshake
                        // completes later on the WebSocket's thread.
                        register(validAddress.substring(0, index), Integer.parseInt(validAddress.substring(index + 1)), token);

                        // the registration runs on the WebSocket's thread: wait until it has stored the server
                        for (int i = 0; i < 10 && !MyApplication.getWhomDao().existSlave(); i++) {
                            // At most 10 checks one second apart, so a server that never completes
                            // the handshake fails after about ten seconds.
                            Thread.sleep(1000);
                        }
                        // 获取主节点
                        if (MyApplication.getWhomDao().existSlave()){
                            // Uses the first stored server's public key; the same string is the
                            // whom id for looking up its saved address and the input for deriving
                            // the shared key. The steps below then encrypt this device's IP list
                            // as JSON with that key, Base64 it and send it to that address along
                            // with this device's public key.
                            String targetPublicKeyStr = MyApplication.getWhomDao().findAllSlave().get(0);
                            // 将本机IP发送给主节点
                            List<String> ipList = CommonUtil.getAddressList();
                            // 查询主节点IP对应id
                            String serverAddress = MyApplication.getAddressDao().findAddressListByWhomId(targetPublicKeyStr).get(0);
                            // 生成ShareKey
                            byte[] shareKey = CommonUtil.genShareKey(CommonUtil.base64Decode(targetPublicKeyStr));
                            // 加密数据
                            String ipListStr = CommonUtil.base64Encode(CommonUtil.encrypt(JSON.toJSONString(ipList).getBytes(StandardCharsets.UTF_8), shareKey));
                            // 更新主节点IP
                            CommonUtil.updateAddress(serverAddress, MyApplication.getPublicKeyStr(), ipListStr);

                            // Reached only when updateAddress returns without throwing.
                            runOnUiThread( () -> {
                                Toast.makeText(this, "配对成功", Toast.LENGTH_LONG).show();
                                Intent it = new Intent(ClientInitActivity.this, ClientIndexActivity.class);
                                startActivity(it);
                            });
                        } else {
                            // the server refused the pairing or did not finish it in time
                            runOnUiThread(() -> {
                                Toast.makeText(this, "配对失败，请刷新二维码或检查服务端网络、本机网络", Toast.LENGTH_LONG).show();
                            });
                        }
                    } catch (Exception e) {
                        // Any exception in the worker ends here with the bad-QR toast, such as a
                        // non-numeric port, an address without a colon or a failed network or
                        // crypto call.
                        runOnUiThread(()  -> {
                            Toast.makeText(this, "二维码异常，请检查确认", Toast.LENGTH_LONG).show();
                        });
                    }
                }).start();
                // Shown on the UI thread right after the worker starts, so it appears before any
                // result toast.
                Toast.makeText(this, "配对中......", Toast.LENGTH_LONG).show();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //相机权限
            case 1:
                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading the single CAMERA entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //允许权限，打开扫码界面
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    // 设置要扫描的条码类型，ONE_D_CODE_TYPES：一维码，QR_CODE_TYPES-二维码
                    integrator.setDesiredBarcodeFormats("QR_CODE");
                    // Scanning uses ScanQRCaptureActivity instead of the library's default capture
                    // screen.
                    integrator.setCaptureActivity(ScanQRCaptureActivity.class);
                    integrator.setPrompt("请将二维码置于扫描区域"); //底部的提示文字，设为""可以置空
                    integrator.setCameraId(0); //前置或者后置摄像头
                    integrator.setBeepEnabled(false); //扫描成功的「哔哔」声
                    integrator.setBarcodeImageEnabled(false);//是否保留扫码成功时候的截图
                    // The scan result comes back through onActivityResult.
                    integrator.initiateScan();
                    break;
                } else {
                    //拒绝权限，提示用户
                    Toast.makeText(this, "你拒绝了授权", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Opens a wss connection to the chosen address and drives the registration handshake from the
     * listener, returning before any message is exchanged. targetPublicKeyStr is a one-element
     * array because the anonymous listener can only capture effectively final locals, yet it must
     * carry the server key from the REGISTER reply to the REGISTER_COMPLETE reply.
     */
    private void register(String ip, int port, String token) {
        final String[] targetPublicKeyStr = new String[1];

        OkHttpClient client = CommonUtil.getClient();

        // The port here is the scanned one, not the one the probe pinged.
        String url = "wss://"+ip+":"+port;

        client.newWebSocket(new Request.Builder().get().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                super.onOpen(webSocket, response);
                Log.i(TAG, "client连接成功:"+response.toString());

                // 向服务端发送消息
                RequestVo.BaseVo baseVo = new RequestVo.BaseVo();
                baseVo.setAction(ActionEnum.REGISTER.toInt());
                RequestVo.RegisterVo registerVo = new RequestVo.RegisterVo();
                registerVo.setPublicKeyStr(MyApplication.getPublicKeyStr());
                registerVo.setToken(token);
                // Advertises this device as "[first IP]:port"; the brackets keep a
                // colon-containing host apart from the port.
                registerVo.setAddress("[" + MyApplication.getMyIpList().get(0) + "]:" + MyApplication.getPort());
                baseVo.setData(registerVo);
                baseVo.setMessage("C这是我的公钥，请求加你好友");
                webSocket.send(JSON.toJSONString(baseVo));
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                super.onMessage(webSocket, text);
                System.out.println("received message from Server: " + text);

                // Each text frame is parsed as a BaseVo and dispatched on its action; any other
                // action is only logged.
                RequestVo.BaseVo baseVo = JSON.parseObject(text, RequestVo.BaseVo.class);
                if (baseVo.getAction() == ActionEnum.REGISTER.toInt()){
                    // The data field arrives as a generic JSON value and is converted to
                    // RegisterVo here.
                    RequestVo.RegisterVo registerVo = JSONObject.toJavaObject((JSON) baseVo.getData(), RequestVo.RegisterVo.class);
                    // 解析token
                    String receivedPublicKeyStr = registerVo.getPublicKeyStr();
                    byte[] targetPublicKey = CommonUtil.base64Decode(receivedPublicKeyStr);
                    byte[] shareKey = CommonUtil.genShareKey(targetPublicKey);
                    // The server proves it holds the same shared key by sending, encrypted, the
                    // token followed by this device's public key.
                    byte[] validToken = CommonUtil.base64Decode(registerVo.getValidToken());
                    // 验证通过后回复握手验证
                    byte[] tokenByte = token.getBytes(StandardCharsets.UTF_8);
                    // Expected plaintext is the token's UTF-8 bytes followed by this device's raw
                    // public key, so a 3-byte token and an n-byte key give 3 + n bytes.
                    byte[] validTokenShouldBe = new byte[tokenByte.length + MyApplication.getPublicKey().length];
                    System.arraycopy(tokenByte, 0, validTokenShouldBe, 0, tokenByte.length);
                    System.arraycopy(MyApplication.getPublicKey(), 0, validTokenShouldBe, tokenByte.length, MyApplication.getPublicKey().length);
                    if (!Arrays.equals(CommonUtil.decrypt(validToken, shareKey), validTokenShouldBe)){
                        // 1008 is the WebSocket policy-violation close code; returning here leaves
                        // targetPublicKeyStr null, so a later REGISTER_COMPLETE is ignored.
                        webSocket.close(1008, "C你的数据不对 校验未通过");
                        return;
                    }
                    // Recorded only after verification passes; the REGISTER_COMPLETE branch checks
                    // for it.
                    targetPublicKeyStr[0] = receivedPublicKeyStr;

                    // The reply mirrors the check: the token bytes followed by the server's public
                    // key, encrypted with the same shared key.
                    byte[] replyToken = new byte[tokenByte.length + targetPublicKey.length];
                    System.arraycopy(tokenByte, 0, replyToken, 0 , tokenByte.length);
                    System.arraycopy(targetPublicKey, 0, replyToken, tokenByte.length, targetPublicKey.length);

                    byte[] encryptedReplyToken = CommonUtil.encrypt(replyToken, shareKey);
                    RequestVo.RegisterVo registerVo2 = new RequestVo.RegisterVo();
                    registerVo2.setValidToken(CommonUtil.base64Encode(encryptedReplyToken));
                    RequestVo.BaseVo baseVo2 = new RequestVo.BaseVo();
                    baseVo2.setAction(ActionEnum.REGISTER_COMPLETE.toInt());
                    baseVo2.setData(registerVo2);
                    baseVo2.setMessage("C我已解析完成，这是加密后的token，请确认");
                    webSocket.send(JSON.toJSONString(baseVo2));
                }else if(baseVo.getAction() == ActionEnum.REGISTER_COMPLETE.toInt() && targetPublicKeyStr[0] != null){
                    // 保存主节点
                    CommonUtil.saveUser(ip+":"+(port-1), targetPublicKeyStr[0], WhomTypeEnum.WHOM_SLAVE);
                    // The server record saved just above is what the pairing thread's existSlave
                    // poll waits for; its address uses port - 1, the same port the probe pinged.
                    CommonUtil.insertLog("添加成功");
                    // 1000 is the normal-closure code; the socket is only needed for the
                    // handshake.
                    webSocket.close(1000, "已完成校验，链接断开");
                }
                Log.i(TAG, "client 收到message:"+text);
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                // Binary frames play no part in the handshake and are ignored.
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                super.onClosed(webSocket, code, reason);
                Log.i(TAG, "client onClosed, code:"+code+", reason:"+reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // A failed connection is only logged; the pairing thread finds out when its poll
                // runs out.
                CommonUtil.insertLog("client 连接失败，address:"+ip+":"+port);
                Log.i(TAG, "client 连接失败，address:"+ip+":"+port);
            }
        });

    }
}
