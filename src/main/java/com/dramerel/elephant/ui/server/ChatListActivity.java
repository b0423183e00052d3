/*
 * Main contact list and entry point for pairing and connecting. initUI puts a "Log" entry for the
 * user's own key first, then each stored contact with its addresses, and registers a handler that
 * replaces or adds contacts posted with what == 2. Tapping a contact opens ChatActivity and, on a
 * background thread, pings its first address and opens an authenticated WSClient if no socket to
 * it exists yet. The add button scans a QR code, and onActivityResult hands its address and token
 * to register, which runs a REGISTER / REGISTER_COMPLETE exchange and saves the new contact once
 * the peer confirms.
 */
package com.dramerel.elephant.ui.server;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dramerel.elephant.R;
import com.dramerel.elephant.WhomBean;
import com.dramerel.elephant.common.ActionEnum;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.QRCodeUtil;
import com.dramerel.elephant.common.SSLSocketClient;
import com.dramerel.elephant.common.WSClient;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.db.domain.WhomDomain;
import com.dramerel.elephant.model.RequestVo;
import com.dramerel.elephant.ui.client.ScanQRCaptureActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class ChatListActivity extends AppCompatActivity {

    private final String TAG = "ChatListActivity";

    // data
    private final List<WhomBean> listWhomBean = new ArrayList<>();

    // handler
    Handler chatListHandler;

    // control
    ListView listViewWhom;
    Button mBtnCreateWhom;
    TextView mTvMyName;

    WhomAdapter whomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        initUI();

        CommonUtil.askPermission(this);

        // listener
        mBtnCreateWhom.setOnClickListener(view -> {
            CommonUtil.askPermission(this);
            Intent intent=new Intent(ChatListActivity.this, ScanQRCaptureActivity.class);
            startActivityForResult(intent, 1);
        });

        // Shows the first four characters of the own public key string, which must therefore be at
        // least four long.
        mTvMyName.setText(MyApplication.getPublicKeyStr().substring(0, 4));
        mTvMyName.setOnClickListener(view -> {
            // Without a local address there is nothing to encode, so no QR code is shown.
            if(MyApplication.getMyIpList().isEmpty()) return;
            ImageView qrcodeView = new ImageView(this);
            // Encodes the first local address with port + 1 and a fresh token; for example address
            // 2001:db8::1 and port 8000 give "[2001:db8::1]:8001|" followed by the token, the form
            // onActivityResult parses.
            Bitmap myQRCodeBitmap = QRCodeUtil.createQRCodeBitmap("[" + MyApplication.getMyIpList().get(0) + "]:" + (MyApplication.getPort()+1) + "|" + MyApplication.genToken(), 600, 600);
            qrcodeView.setImageBitmap(myQRCodeBitmap);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(qrcodeView);
            builder.show();

        });

        // open the chat; connect in the background when the contact answers a ping
        listViewWhom.setOnItemClickListener((parent, view, position, id) -> {
            WhomBean whomBean = listWhomBean.get(position);

            // The own "Log" entry has an empty address list, so it always lands here; the chat
            // still opens below in every case.
            if(whomBean.getAddressList().isEmpty()) {
                Toast.makeText(getApplicationContext(), "IP lost", Toast.LENGTH_SHORT).show();

            } else {
                // only the first address is tried
                new Thread(() -> {

                    // Network checks run off the UI thread; results go back through runOnUiThread
                    // for the toast.
                    if(!CommonUtil.pingAddress(whomBean.getAddressList().get(0))) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "当前不在线", Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        URI url = null;

                        try {
                            // the stored address is "[ip]:port"; the WebSocket server listens on port + 1
                            String address = whomBean.getAddressList().get(0);
                            int index = address.lastIndexOf(":");
                            url = new URI("wss://" + address.substring(0, index) + ":" + (Integer.parseInt(address.substring(index + 1)) + 1));
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        // A new connection is made only when neither an outgoing client nor an
                        // incoming server socket is already registered for this contact id.
                        if(MyApplication.getClientWebSocketMap().get(whomBean.getWhomId()) == null && MyApplication.getServerWebSocketMap().get(whomBean.getWhomId()) == null) {
                            // 建立webSocket连接
                            WSClient webSocketClient = new WSClient(url, whomBean.getWhomId());
                            // The TLS socket factory has to be set before connect for the wss URI.
                            webSocketClient.setSocketFactory(SSLSocketClient.getSSLSocketFactory());
                            webSocketClient.connect();

                            // 公钥 + 加密公钥
                            RequestVo.BaseVo baseVo = new RequestVo.BaseVo();
                            baseVo.setAction(ActionEnum.AUTH.toInt());

                            RequestVo.AuthVo authVo = new RequestVo.AuthVo();
                            // The own public key travels in clear, and its encrypted copy below
                            // uses the key genShareKey derives from the contact's id, which is
                            // decoded as the contact's base64 public key.
                            authVo.setPublicKeyStr(MyApplication.getPublicKeyStr());

                            /* 对称加密 */
                            // 获取对方公钥
                            byte[] targetPublicKey = CommonUtil.base64Decode(whomBean.getWhomId());
                            // 获取共享秘钥
                            byte[] shareKey = CommonUtil.genShareKey(targetPublicKey);
                            // 获取密文
                            byte[] encryptedKey = CommonUtil.encrypt(MyApplication.getPublicKeyStr().getBytes(StandardCharsets.UTF_8), shareKey);
                            // 获取加密后的密钥BASE64
                            String base64DataEncryptedKey = CommonUtil.base64Encode(encryptedKey);
                            authVo.setEncryptedKey(base64DataEncryptedKey);

                            baseVo.setData(authVo);

                            long sendStart = System.currentTimeMillis();
                            // Busy-polls for up to 2000 ms until the socket is open and sends the
                            // AUTH message once; if it never opens in time nothing is sent.
                            while (System.currentTimeMillis() - sendStart < 2000) {
                                // send after connecting
                                if(webSocketClient.isOpen()) {
                                    webSocketClient.send(JSON.toJSONString(baseVo));
                                    break;
                                }
                            }

                            // The client is stored whether or not the AUTH message went out, so
                            // the check above skips this contact on the next tap.
                            MyApplication.addWSClient(whomBean.getWhomId(), webSocketClient);
                        }
                    }
                }).start();
            }

            // ChatActivity starts straight away, without waiting for the ping or the connection on
            // the background thread.
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ChatActivity.class);
            intent.putExtra("whom", JSON.toJSONString(whomBean));
            startActivity(intent);
        });
    }

    // init
    private void initUI() {
        // control
        listViewWhom = findViewById(R.id.listViewWhom);
        mBtnCreateWhom = findViewById(R.id.btnCreateWhom);
        mTvMyName = findViewById(R.id.tVMyName);

        // add myself
        WhomBean myself = new WhomBean(
                "Log",
                MyApplication.getPublicKeyStr(),
                new ArrayList<>()
        );
        // The own entry uses the own public key string as its id and has no addresses.
        listWhomBean.add(myself);

        // data
        List<WhomDomain> whomDomainList = MyApplication.getWhomDao().findAll();
        for(WhomDomain whomDomain : whomDomainList) {
            // Each contact gets its stored addresses, in the order the address DAO returns them;
            // only the first is used when connecting.
            List<String> addressList = MyApplication.getAddressDao().findAddressListByWhomId(whomDomain.getWhomId());

            WhomBean whomBean = new WhomBean(
                    whomDomain.getName(),
                    whomDomain.getWhomId(),
                    addressList
            );
            listWhomBean.add(whomBean);
        }

        // listview
        whomAdapter=new WhomAdapter(listWhomBean, this);
        listViewWhom.setAdapter(whomAdapter);

        chatListHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A what == 2 message carries a WhomBean as JSON; every entry with the same id is
                // replaced, and if no equal entry is present afterwards the bean is appended.
                if(msg.what == 2) {

                    Bundle bundle = msg.getData();
                    WhomBean bundleWhomBean = JSON.parseObject(bundle.getString("whomBean"), WhomBean.class);

                    for(int i=0; i<listWhomBean.size(); i++) {
                        WhomBean whomBean = listWhomBean.get(i);
                        if(whomBean.getWhomId().equals(bundleWhomBean.getWhomId())) {
                            listWhomBean.set(i, bundleWhomBean);
                        }
                    }
                    if(!listWhomBean.contains(bundleWhomBean)) {
                        listWhomBean.add(bundleWhomBean);
                    }

                    whomAdapter.notifyDataSetChanged();
                }
            }
        };

        // From here on MyApplication can post contact updates to this handler until onDestroy
        // clears it.
        MyApplication.setChatListHandler(chatListHandler);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the scanner started by the add button; cancelled scans are ignored.
        if(requestCode==1 && resultCode==RESULT_OK){
            Bundle bundle=data.getExtras();
            String scanResult=bundle.getString("SCAN_RESULT");

            // The bar is escaped because split takes a regex. A code listing more than one address
            // yields more than two parts and is ignored.
            String[] scanResultList = scanResult.split("\\|");

            if(scanResultList.length!=2) return;

            String ip = scanResultList[0];

            String token = scanResultList[1];
            int lastIndex = ip.lastIndexOf(":");
            // "[2001:db8::1]:8001|tok" gives ip "[2001:db8::1]" and port 8001; a non-numeric port
            // would throw NumberFormatException.
            register(ip.substring(0, lastIndex), Integer.parseInt(ip.substring(lastIndex + 1)), token);
        }
    }

    // target registration
    private void register(String ip, int port, String token) {
        OkHttpClient client = CommonUtil.getClient();
        // The scanned port is already the WebSocket port, so no offset is added here.
        String url = "wss://" + ip + ":" + (port);
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        client.newWebSocket(request, new WebSocketListener() {

            // Set when the REGISTER reply arrives and read on REGISTER_COMPLETE, so the peer must
            // answer in that order.
            private String targetPublicKeyStr; // 对方公钥

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);

                Log.i(TAG, "client连接成功:" + response.toString());

                // 构造消息vo
                RequestVo.BaseVo baseVo = new RequestVo.BaseVo();
                baseVo.setAction(ActionEnum.REGISTER.toInt());

                RequestVo.RegisterVo registerVo = new RequestVo.RegisterVo();
                registerVo.setPublicKeyStr(MyApplication.getPublicKeyStr());
                registerVo.setToken(token);
                // Sends the first local address with the plain port, not port + 1; at least one
                // local address must exist or get(0) throws.
                registerVo.setAddress("[" + MyApplication.getMyIpList().get(0) + "]:" + (MyApplication.getPort()));

                baseVo.setData(registerVo);

                baseVo.setMessage("C" + "这是我的公钥，请求加你好友");

                webSocket.send(JSON.toJSONString(baseVo));
            }

            @Override
            public void onMessage(WebSocket webSocket, String msg) {
                super.onMessage(webSocket, msg);
                // 收到Server发来的消息打印出来
                System.out.println("received message from Server: " + msg);

                // 接收到的json
                RequestVo.BaseVo baseVo = JSON.parseObject(msg, RequestVo.BaseVo.class);
                // Only REGISTER and REGISTER_COMPLETE are acted on; any other action is just
                // logged below.
                if(baseVo.getAction() == ActionEnum.REGISTER.toInt()) {
                    RequestVo.RegisterVo registerVo = JSONObject.toJavaObject((JSON) baseVo.getData(), RequestVo.RegisterVo.class);
                    targetPublicKeyStr = registerVo.getPublicKeyStr();

                    // 共享秘钥
                    byte[] targetPublicKey = CommonUtil.base64Decode(targetPublicKeyStr);
                    byte[] shareKey = CommonUtil.genShareKey(targetPublicKey);

                    // 请求的token
                    byte[] validToken = CommonUtil.base64Decode(registerVo.getValidToken());

                    // 校验是被欺诈
                    byte[] tokenByte = token.getBytes(StandardCharsets.UTF_8);
                    // The expected plaintext is the scanned token's UTF-8 bytes followed by the
                    // own raw public key; a 6-byte token and an N-byte key give 6 + N bytes.
                    byte[] validTokenShouldBe = new byte[tokenByte.length + MyApplication.getPublicKey().length];
                    System.arraycopy(tokenByte, 0, validTokenShouldBe, 0, tokenByte.length);
                    System.arraycopy(MyApplication.getPublicKey(), 0, validTokenShouldBe, tokenByte.length, MyApplication.getPublicKey().length);

                    byte[] decryptedToken = CommonUtil.decrypt(validToken, shareKey);

                    if (!Arrays.equals(decryptedToken, validTokenShouldBe)) {
                        // Any mismatch closes with code 1008, the WebSocket policy-violation code,
                        // and no contact is saved.
                        webSocket.close(1008, "C你的数据不对 校验未通过");
                        return;
                    }

                    // 把自己的token和对方的公钥加密后发过去
                    byte[] replyToken = new byte[tokenByte.length + targetPublicKey.length];
                    System.arraycopy(tokenByte, 0, replyToken, 0, tokenByte.length);
                    System.arraycopy(targetPublicKey, 0, replyToken, tokenByte.length, targetPublicKey.length);

                    byte[] encryptedReplyToken = CommonUtil.encrypt(replyToken, shareKey);

                    RequestVo.RegisterVo registerVo2 = new RequestVo.RegisterVo();
                    registerVo2.setValidToken(CommonUtil.base64Encode(encryptedReplyToken));

                    RequestVo.BaseVo baseVo2 = new RequestVo.BaseVo();
                    baseVo2.setAction(ActionEnum.REGISTER_COMPLETE.toInt());
                    baseVo2.setData(registerVo2);
                    baseVo2.setMessage("C我已解析完成，这是加密后的token，请确认");

                    webSocket.send(JSON.toJSONString(baseVo2));
                } else if(baseVo.getAction() == ActionEnum.REGISTER_COMPLETE.toInt()) {
                    // 注册完成 添加联系人
                    CommonUtil.saveUser(ip + ":" + (port-1), targetPublicKeyStr, WhomTypeEnum.WHOM_USER);
                    CommonUtil.insertLog("添加成功");
                    // Code 1000 is a normal closure, since pairing is over.
                    webSocket.close(1000, "已完成校验，链接断开");
                }

                Log.i(TAG, "client 收到message:" + msg);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.i(TAG, "client onClosed, code:" + code + ", reason");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Failures are logged with the scanned address and port for the user's log.
                CommonUtil.insertLog("client 连接失败，address:" + ip + ":" + port);
                Log.i(TAG, "client 连接失败，address:" + ip + ":" + port);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages and unregisters, so no contact updates reach a destroyed
        // activity.
        chatListHandler.removeCallbacksAndMessages(null);
        chatListHandler = null;
        MyApplication.setChatListHandler(null);
    }
}
