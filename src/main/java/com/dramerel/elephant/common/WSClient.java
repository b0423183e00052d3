/*
 * WebSocket client for one outgoing peer connection. It keeps the peer's public key string, which
 * it uses both to derive a shared key for decrypting incoming MESSAGE payloads and as the key
 * under which it is removed from MyApplication's client map when the connection closes. Decrypted
 * text goes to the chat Handler, and binary frames are only logged.
 */
package com.dramerel.elephant.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.dramerel.elephant.model.RequestVo;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class WSClient extends WebSocketClient {

    /**
     * Null when built with either of the first two constructors.
     */
    private String publicKeyStr;

    public String getPublicKeyStr() {
        return publicKeyStr;
    }

    public WSClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    public WSClient(URI serverURI) {
        super(serverURI);
    }

    public WSClient(URI serverURI, String publicKeyStr) {
        super(serverURI);
        this.publicKeyStr = publicKeyStr;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        System.out.println("new connection opened");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("closed with exit code " + code + " additional info: " + reason);
        // Removes by the public key string, so an entry stored under any other id stays in the map
        // after the connection closes.
        if (MyApplication.getClientWebSocketMap().get(this.publicKeyStr) != null) {
            MyApplication.getClientWebSocketMap().remove(this.publicKeyStr);
        }
    }

    @Override
    public void onMessage(String message) {
        System.out.println("received message: " + message);
        // Only a MESSAGE action is handled; any other action is parsed and then ignored.
        RequestVo.BaseVo baseVo = JSON.parseObject(message, RequestVo.BaseVo.class);
        if (baseVo.getAction() == ActionEnum.MESSAGE.toInt()) {
            // The shared key comes from the peer's decoded public key. The payload is Base64 text
            // that is decoded, decrypted with that key, and parsed as a MessageVo.
            byte[] shareKey = CommonUtil.genShareKey(CommonUtil.base64Decode(this.publicKeyStr));
            RequestVo.MessageVo messageVo = JSON.parseObject(
                    CommonUtil.decrypt(CommonUtil.base64Decode((String) baseVo.getData()), shareKey),
                    RequestVo.MessageVo.class);
            // 发送消息
            Handler chatHandler = MyApplication.getChatHandler();
            if (chatHandler != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                // Message code 1, with the sender's public key in "whomId" and the decrypted text
                // in "text"; the receiving Handler reads these keys.
                msg.what = 1;
                bundle.putString("whomId", this.publicKeyStr);
                bundle.putString("text", messageVo.getMessage());
                msg.setData(bundle);
                chatHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onMessage(ByteBuffer message) {
        System.out.println("received ByteBuffer");
    }

    @Override
    public void onError(Exception ex) {
        System.err.println("an error occurred:" + ex);
    }

    /**
     * Opens a connection to a local server on port 8887 without a public key, so a MESSAGE
     * received there has no key to decrypt with.
     */
    public static void main(String[] args) throws URISyntaxException {
        WSClient webSocketClient = new WSClient(new URI("ws://localhost:8887"));
        webSocketClient.connect();
    }
}
