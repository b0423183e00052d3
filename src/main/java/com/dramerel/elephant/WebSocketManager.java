/*
 * Runs a TLS WebSocket server that peers connect to in order to register, authenticate and then
 * exchange encrypted chat messages and address lists. startServer builds a second instance on the
 * port after the app's own, gives it the context from getSSLContext and blocks in its run;
 * stopServer stops that same instance. Each text frame goes to onMessage, which parses a JSON
 * envelope and branches on its action number. Each peer's public key is stored on its connection
 * as the attachment, and a key derived from it encrypts or decrypts the payload. Connections sit
 * in the application's server map under that public key, and onClose takes them out.
 */
package com.dramerel.elephant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dramerel.elephant.common.ActionEnum;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.db.domain.IpDomain;
import com.dramerel.elephant.db.domain.WordsDomain;
import com.dramerel.elephant.model.RequestVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class WebSocketManager extends WebSocketServer {
    private final String TAG = "MainActivity";
    private String publicKeyStr;

    /**
     * Peer address recorded by action 1 and saved with the user by action 2; it is held on the
     * instance between those two messages.
     */
    private String address;

    // the server that startServer runs, so that stopServer can end it
    private WebSocketServer server;

    /**
     * Creates a manager that is not served itself; startServer makes and runs a separate instance
     * bound to an address.
     */
    public WebSocketManager() {
    }

    public WebSocketManager(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Only logs; the peer enters no map until it registers or authenticates.
        System.out.println("new connection to " + conn.getRemoteSocketAddress());
        CommonUtil.insertLog("[WS Server] new connection to " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        CommonUtil.insertLog("[WS Server] closed " + conn.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
        System.out.println("closed " + conn.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
        // only this connection's own entry: its peer may have connected again meanwhile
        if (MyApplication.getServerWebSocketMap().get(conn.getAttachment()) == conn) {
            MyApplication.getServerWebSocketMap().remove(conn.<String>getAttachment());
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        // one instance serves every connection: each peer's key is kept on its own connection,
        // and messages are handled one at a time, so this field holds the key of the one at hand
        publicKeyStr = conn.getAttachment();
        CommonUtil.insertLog("[WS Server] received message from " + conn.getRemoteSocketAddress() + ": " + message);
        System.out.println("received message from " + conn.getRemoteSocketAddress() + ": " + message);
        try {
            // Feature.SafeMode stops fastjson from creating classes named inside the JSON; a parse
            // failure here lands in the catch at the end and closes the connection.
            RequestVo.BaseVo baseVo = JSON.parseObject(message, RequestVo.BaseVo.class, Feature.SafeMode);
            switch (baseVo.getAction()) {
                case 0:
                    // Action 0 echoes the raw message back with a fixed prefix.
                    conn.send("match 2 received message:" + message);
                    break;
                case 1://返回校验所必须的内容
                    // Registration, first step: the peer must show the token this app issued. The
                    // check below rejects it when the expiration time has passed, when no token is
                    // held, or when the tokens differ. The token is then cleared, so it serves for
                    // one registration only.
                    RequestVo.RegisterVo registerVo = JSONObject.toJavaObject((JSON) baseVo.getData(), RequestVo.RegisterVo.class);
                    //检测是否是刚才发送的token
                    if (System.currentTimeMillis() > MyApplication.getTokenExpirationTime() || MyApplication.getToken() == null || !registerVo.getToken().equals(MyApplication.getToken())) {
                        conn.close();
                        return;
                    }
                    //清空token
                    MyApplication.clearToken();
                    //记录对方地址和id
                    publicKeyStr = registerVo.getPublicKeyStr();
                    // The peer's key becomes the connection's attachment, so later messages on
                    // this connection, and onClose, find the key without the peer sending it
                    // again.
                    conn.setAttachment(publicKeyStr);
                    // With no address supplied, one is built from the remote host and the fixed
                    // port 11111 in bracketed form, e.g. host fe80::1 gives "[fe80::1]:11111".
                    if (registerVo.getAddress().isEmpty()) {
                        address = "[" + conn.getRemoteSocketAddress().getHostString() + "]:" + 11111;
                    } else {
                        address = registerVo.getAddress();
                    }

                    //放入serverMap
                    Map<String, WebSocket> serverMap = MyApplication.getServerWebSocketMap();
                    // The application's map is created here on the first registration if it does
                    // not exist yet; a later entry under the same key replaces the older
                    // connection.
                    if (serverMap == null) {
                        serverMap = new HashMap<>();
                        serverMap.put(publicKeyStr, conn);
                        MyApplication.setServerWebSocketMap(serverMap);
                    } else {
                        serverMap.put(publicKeyStr, conn);
                    }

                    //生成共享密钥
                    byte[] publicKeyByte = CommonUtil.base64Decode(publicKeyStr);
                    // The key for this exchange is derived from the peer's public key. The proof
                    // sent back is the token's UTF-8 bytes followed by the peer's key bytes, e.g.
                    // a 6-byte token and an n-byte key give n+6 bytes, encrypted under that key.
                    byte[] sharedKey = CommonUtil.genShareKey(publicKeyByte);
                    byte[] tokenByte = registerVo.getToken().getBytes(StandardCharsets.UTF_8);
                    byte[] combinedByte = new byte[tokenByte.length + publicKeyByte.length];
                    System.arraycopy(tokenByte, 0, combinedByte, 0, tokenByte.length);
                    System.arraycopy(publicKeyByte, 0, combinedByte, tokenByte.length, publicKeyByte.length);
                    byte[] encryptedToken = CommonUtil.encrypt(combinedByte, sharedKey);
                    //发送公钥本身和加密过的token
                    registerVo = new RequestVo.RegisterVo();
                    // The reply carries this app's own public key so the peer can derive the same
                    // key and check the proof; case 2 below checks what the peer returns.
                    registerVo.setPublicKeyStr(MyApplication.getPublicKeyStr().trim());
                    registerVo.setValidToken(CommonUtil.base64Encode(encryptedToken).trim());

                    baseVo = new RequestVo.BaseVo();
                    baseVo.setAction(ActionEnum.REGISTER.toInt());
                    baseVo.setData(registerVo);
                    baseVo.setMessage("S这是我的公钥和加密过的token，请解密验证并加密返回");
                    conn.send(JSON.toJSONString(baseVo));
                    break;
                case 3://校验对方返回信息
                    // Authentication of a known peer: only keys found in the whom table go on. The
                    // peer must send its own public key encrypted under the derived key, and
                    // decrypting it must give back exactly the UTF-8 bytes of the key string.
                    if (baseVo.getData() != null) {
                        RequestVo.AuthVo authVo = JSONObject.toJavaObject((JSON) baseVo.getData(), RequestVo.AuthVo.class);
                        String publicKeyStr = authVo.getPublicKeyStr();
                        if (MyApplication.getWhomDao().existWhom(publicKeyStr)) {
                            this.publicKeyStr = publicKeyStr.trim();
                            conn.setAttachment(this.publicKeyStr);
                            //生成达成共识的密钥
                            byte[] sharedKeyByte = CommonUtil.genShareKey(CommonUtil.base64Decode(publicKeyStr));
                            //校验是否是同一把钥匙
                            if (Arrays.equals(publicKeyStr.getBytes(StandardCharsets.UTF_8), CommonUtil.decrypt(CommonUtil.base64Decode(authVo.getEncryptedKey()), sharedKeyByte))) {
                                //校验成功 回传自己的公钥和加密过的公钥
                                RequestVo.BaseVo authReply = new RequestVo.BaseVo();
                                // Success is answered in kind with this app's public key encrypted
                                // under the same derived key, so the peer can run the same check;
                                // the connection is then registered under the peer's key.
                                authReply.setAction(ActionEnum.AUTH.toInt());
                                RequestVo.AuthVo replyVo = new RequestVo.AuthVo();
                                replyVo.setPublicKeyStr(MyApplication.getPublicKeyStr());
                                replyVo.setEncryptedKey(CommonUtil.base64Encode(CommonUtil.encrypt(MyApplication.getPublicKeyStr().getBytes(StandardCharsets.UTF_8), sharedKeyByte)));
                                authReply.setData(replyVo);
                                conn.send(JSON.toJSONString(authReply));
                                MyApplication.addWSServer(publicKeyStr, conn);
                                // This break leaves the switch, so the closeConnection below runs
                                // only when the data is missing, the key is unknown or the
                                // decrypted bytes differ.
                                break;
                            }
                        }
                    }
                    //验证不通过
                    conn.closeConnection(-1, "验证未通过");
                    break;
                case 2: //S检验C返回信息
                    //注册流程结束 S解密对方返回信息并比对 成功就存用户 否则关连接
                    if (this.publicKeyStr == null || this.publicKeyStr.equals("")) {
                        conn.close(-1, "S异常");
                        return;
                    }
                    // The peer must return the token followed by this app's own public key,
                    // encrypted under the derived key. Equality with that expected byte sequence
                    // shows that both sides derived the same key.
                    registerVo = JSONObject.toJavaObject((JSON) baseVo.getData(), RequestVo.RegisterVo.class);
                    //检测是否是刚才发送的对的token
                    sharedKey = CommonUtil.genShareKey(CommonUtil.base64Decode(this.publicKeyStr));
                    byte[] token = CommonUtil.decrypt(CommonUtil.base64Decode(registerVo.getValidToken()), sharedKey);
                    tokenByte = MyApplication.getToken().getBytes(StandardCharsets.UTF_8);
                    publicKeyByte = MyApplication.getPublicKey();
                    combinedByte = new byte[tokenByte.length + publicKeyByte.length];
                    System.arraycopy(tokenByte, 0, combinedByte, 0, tokenByte.length);
                    System.arraycopy(publicKeyByte, 0, combinedByte, tokenByte.length, publicKeyByte.length);
                    if (Arrays.equals(token, combinedByte)) {
                        //校验通过，回传成功消息
                        RequestVo.BaseVo baseVo2 = new RequestVo.BaseVo();
                        baseVo2.setAction(ActionEnum.REGISTER_COMPLETE.toInt());
                        baseVo2.setMessage("S检验完毕");
                        // The user is saved under the address recorded by action 1, and the
                        // connection is closed with code 1000. onClose then removes its map entry,
                        // because it is still the connection mapped under that key.
                        conn.send(JSON.toJSONString(baseVo2));

                        //检测通过后，存用户
                        CommonUtil.saveUser(this.address, this.publicKeyStr, WhomTypeEnum.WHOM_USER);

                        conn.close(1000, "已完成校验，链接断开");
                    } else {
                        conn.close(-1, "S你的数据不对 校验未通过");
                        return;
                    }
                    break;
                case 5://消息
                    // Chat message: the data is a Base64 string of JSON encrypted under the key
                    // derived for this connection's peer. The message is stored as received words
                    // and, when a chat handler is set, passed to it with what=1.
                    byte[] messageSharedKey = CommonUtil.genShareKey(CommonUtil.base64Decode(this.publicKeyStr));
                    RequestVo.MessageVo messageVo = JSON.parseObject(CommonUtil.decrypt(CommonUtil.base64Decode((String)baseVo.getData()),messageSharedKey), RequestVo.MessageVo.class, Feature.SafeMode);
                    WordsDomain words = new WordsDomain();
                    words.setWhomId(this.publicKeyStr);
                    words.setContent(messageVo.getMessage());
                    words.setStatus(StatusEnum.WORDS_RECEIVED.toInt());
                    MyApplication.getWordsDao().create(words);

                    Handler handler = MyApplication.getChatHandler();
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = 1;
                        bundle.putString("whomId", this.publicKeyStr);
                        bundle.putString("text", messageVo.getMessage());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    break;
                case 6: //接收新增加的IP地址
                    // Address update: the data decrypts to a list of the peer's addresses; an
                    // empty or missing list changes nothing.
                    byte[] ipSharedKey = CommonUtil.genShareKey(CommonUtil.base64Decode(this.publicKeyStr));
                    RequestVo.UpdateIpVo ipVo = JSON.parseObject(CommonUtil.decrypt(CommonUtil.base64Decode((String)baseVo.getData()),ipSharedKey), RequestVo.UpdateIpVo.class, Feature.SafeMode);
                    if(ipVo.getIpList() == null || ipVo.getIpList().isEmpty()){
                        return;
                    }
                    //删除对方的链接 防止改变了IP 连接失效 走另一个client链接
                    MyApplication.getServerWebSocketMap().remove(this.publicKeyStr);
                    MyApplication.getClientWebSocketMap().remove(this.publicKeyStr);

                    // The stored addresses are replaced in full: an address equal to the host this
                    // connection came from is marked approved, and the others start as initial.
                    MyApplication.getIpDao().deleteIpByWhomId(this.publicKeyStr);

                    for (String s : ipVo.getIpList()){
                        IpDomain ip = new IpDomain(s, this.publicKeyStr, StatusEnum.IP_INIT);
                        if(s.equals(conn.getRemoteSocketAddress().getHostString())){
                            ip.setStatus(StatusEnum.IP_APPROVED);
                        }
                        MyApplication.getIpDao().create(ip);
                    }
                    // The chat list handler, if set, gets what=2 and a WhomBean as JSON holding
                    // the stored name, the trimmed key and the new address list.
                    Handler handler2 = MyApplication.getChatListHandler();
                    if(handler2 != null){
                        Message msg = new Message();
                        Bundle bundle2 = new Bundle();
                        msg.what = 2;
                        bundle2.putString("whomBean", JSON.toJSONString(new WhomBean(MyApplication.getWhomDao().findById(this.publicKeyStr).getName(), this.publicKeyStr.trim(), ipVo.getIpList())));
                        msg.setData(bundle2);
                        handler2.sendMessage(msg);
                    }
                    break;
                case 7://要ip
                    // Address lookup for another contact: the decrypted request names a whomId and
                    // gets back the first address stored for it, encrypted under the same key and
                    // sent with the same action. If none is stored, no reply is sent.
                    byte[] findIpSharedKey = CommonUtil.genShareKey(CommonUtil.base64Decode(this.publicKeyStr));
                    RequestVo.FindIpVo findIpVo = JSON.parseObject(CommonUtil.decrypt(CommonUtil.base64Decode((String)baseVo.getData()),findIpSharedKey), RequestVo.FindIpVo.class, Feature.SafeMode);
                    List<String> ipList = MyApplication.getIpDao().findIpListByWhomId(findIpVo.getWhomId());
                    if(ipList.isEmpty()){
                        Log.i(TAG, "没帮忙找到ip");
                        return;
                    }

                    findIpVo.setIp(ipList.get(0));
                    RequestVo.BaseVo baseVoFindIp = new RequestVo.BaseVo();
                    baseVoFindIp.setAction(baseVo.getAction());
                    baseVoFindIp.setData(CommonUtil.encrypt(JSON.toJSONBytes(findIpVo),findIpSharedKey));
                    baseVoFindIp.setMessage("这是你要找的ip");
                    conn.send(JSON.toJSONString(baseVoFindIp));
                    break;
                default:
                    // Unknown actions are answered in plain text, and the connection stays open.
                    conn.send("unknown action: " + baseVo.getAction());
            }
        } catch (Exception e) {
            // Any failure in parsing, decrypting or handling ends in an abrupt close that skips
            // the closing handshake, followed by a log entry.
            conn.closeConnection(-1,"invalid message");
            CommonUtil.insertLog("[WS Server] Error:" + e.toString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        System.out.println("received ByteBuffer from " + conn.getRemoteSocketAddress());
        conn.send(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            // some errors like port binding failed may not be assignable to a specific websocket
            System.err.println("an error occurred on connection " + conn.getRemoteSocketAddress() + ":" + ex);
            CommonUtil.insertLog("[WS Server] an error occurred on connection " + conn.getRemoteSocketAddress() + ":" + ex);
        } else {
            CommonUtil.insertLog("[WS Server]an error occurred on connection :" + ex);
            // the server itself has failed and stopped (its port in use, say): AirService starts it again
            AirService.isRunning = false;
            System.err.println("an error occurred on connection :" + ex);

        }
    }

    @Override
    public void onStart() {
        System.out.println("server started successfully");
    }

    public void startServer(Context context) throws InterruptedException, IOException {
        // The server listens one port above the app's configured port, e.g. 8000 gives 8001, on
        // the IPv6 wildcard address.
        int port = MyApplication.getPort() + 1;

        server = new WebSocketManager(new InetSocketAddress("::", port));
        // load up the key store
        SSLContext sslContext = getSSLContext(context);
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
        // the port is bound again when the service restarts, while the last run's connections linger
        server.setReuseAddr(true);
        // run blocks the calling thread for as long as the server serves, so the caller's thread
        // is held for the server's whole life.
        server.run();

        BufferedReader sysin = new BufferedReader(new InputStreamReader(System.in));
        String in;
        while (true) {
            in = sysin.readLine();
            // run returns once the server has stopped; a console that has ended (a phone has
            // none) then ends the loop as well
            if (in == null || in.equals("exit")) {
                server.stop(1000);
                break;
            }
        }
    }

    /**
     * Stops the instance that startServer made, waiting up to 1000 ms for connections to close;
     * before any start it does nothing.
     */
    public void stopServer() throws InterruptedException {
        if (server != null) {
            server.stop(1000);
        }
    }

    /**
     * Builds a TLS context from the BKS key store in the app's assets, using the same store for
     * its own key and for trusted certificates; on any failure the stack trace is printed and null
     * is returned.
     */
    private SSLContext getSSLContext(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(context.getAssets().open("server.bks"), "KEYSTORE_PASSWORD".toCharArray()); // 加载密钥库

            // 获取密钥管理器
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, "KEY_PASSWORD".toCharArray());

            // 获取信任管理器
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // 获取 SSL 上下文并初始化
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //用于校验是不是同一把钥匙
    private Boolean isEqual(String publicKeyStr, String encryptedKey) {
        // Decrypts encryptedKey under the key derived from publicKeyStr and compares the result
        // with the bytes of "abc" followed by this app's public key, e.g. three bytes then n key
        // bytes.
        byte[] publicKeyByte = CommonUtil.base64Decode(publicKeyStr);
        byte[] sharedKeyByte = CommonUtil.genShareKey(publicKeyByte);
        byte[] decryptedKeyByte = CommonUtil.decrypt(CommonUtil.base64Decode(encryptedKey), sharedKeyByte);
        byte[] nameByte = "abc".getBytes(StandardCharsets.UTF_8);
        byte[] combinedByte = new byte[nameByte.length + MyApplication.getPublicKey().length];
        System.arraycopy(nameByte, 0, combinedByte, 0, nameByte.length);
        System.arraycopy(MyApplication.getPublicKey(), 0, combinedByte, nameByte.length, MyApplication.getPublicKey().length);
        return Arrays.equals(decryptedKeyByte, combinedByte);
    }
}
