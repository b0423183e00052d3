package com.dramerel.elephant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dramerel.elephant.common.ActionEnum;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.model.RequestVo;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

/**
 * Another device played by the test in this JVM: an identity of its own that speaks the app's
 * WebSocket protocol to the app's server.
 */
final class Peer {
    private final Curve25519KeyPair keys = Curve25519.getInstance(Curve25519.BEST).generateKeyPair();
    final String publicKeyStr = CommonUtil.base64Encode(keys.getPublicKey());
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private CountDownLatch closed;
    private WebSocket socket;

    Peer connect(String url) throws InterruptedException {
        CountDownLatch open = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        this.closed = closed;
        received.clear();
        socket = CommonUtil.getClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open.countDown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                closed.countDown();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed.countDown();
                open.countDown();
            }
        });
        if (!open.await(10, TimeUnit.SECONDS) || closed.getCount() == 0) {
            throw new AssertionError("no WebSocket connection to " + url);
        }
        return this;
    }

    byte[] sharedKey(String theirPublicKeyStr) {
        return Curve25519.getInstance(Curve25519.BEST).calculateAgreement(CommonUtil.base64Decode(theirPublicKeyStr), keys.getPrivateKey());
    }

    /** What the app's side sends encrypted: Base64 of the JSON, encrypted with the shared key. */
    String seal(Object vo, String theirPublicKeyStr) {
        return CommonUtil.base64Encode(CommonUtil.encrypt(JSON.toJSONString(vo).getBytes(StandardCharsets.UTF_8), sharedKey(theirPublicKeyStr)));
    }

    void send(ActionEnum action, Object data) {
        RequestVo.BaseVo baseVo = new RequestVo.BaseVo();
        baseVo.setAction(action.toInt());
        baseVo.setData(data);
        socket.send(JSON.toJSONString(baseVo));
    }

    /** The next frame the app sends, or null when it closes first or sends none within ten seconds. */
    JSONObject next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String text = received.poll(100, TimeUnit.MILLISECONDS);
            if (text != null) {
                return JSON.parseObject(text);
            }
            if (closed.getCount() == 0) {
                return null;
            }
        }
        return null;
    }

    /** Whether the app closes the connection within ten seconds. */
    boolean closedByApp() throws InterruptedException {
        return closed.await(10, TimeUnit.SECONDS);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /**
     * Pairs as a client does with the token from the app's QR: REGISTER, then REGISTER_COMPLETE
     * with the token and the app's key encrypted. Returns the app's public key once the app has
     * stored this peer and closed the connection, or null when the app refuses.
     */
    String register(String token, String address) throws InterruptedException {
        RequestVo.RegisterVo registerVo = new RequestVo.RegisterVo();
        registerVo.setPublicKeyStr(publicKeyStr);
        registerVo.setToken(token);
        registerVo.setAddress(address);
        send(ActionEnum.REGISTER, registerVo);
        JSONObject reply = next();
        if (reply == null) {
            return null;
        }
        String appKey = reply.getJSONObject("data").getString("publicKeyStr");
        byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        byte[] expected = concat(tokenBytes, keys.getPublicKey());
        if (!java.util.Arrays.equals(expected, CommonUtil.decrypt(CommonUtil.base64Decode(reply.getJSONObject("data").getString("validToken")), sharedKey(appKey)))) {
            throw new AssertionError("the app's validToken does not check out");
        }
        RequestVo.RegisterVo complete = new RequestVo.RegisterVo();
        complete.setValidToken(CommonUtil.base64Encode(CommonUtil.encrypt(concat(tokenBytes, CommonUtil.base64Decode(appKey)), sharedKey(appKey))));
        send(ActionEnum.REGISTER_COMPLETE, complete);
        JSONObject done = next();
        return done != null && done.getIntValue("action") == ActionEnum.REGISTER_COMPLETE.toInt() && closedByApp() ? appKey : null;
    }

    /** AUTH as a paired contact; with a wrong key the encrypted key does not check out. */
    JSONObject auth(String appKey, boolean rightKey) throws InterruptedException {
        RequestVo.AuthVo authVo = new RequestVo.AuthVo();
        authVo.setPublicKeyStr(publicKeyStr);
        byte[] key = rightKey ? sharedKey(appKey) : new byte[32];
        authVo.setEncryptedKey(CommonUtil.base64Encode(CommonUtil.encrypt(publicKeyStr.getBytes(StandardCharsets.UTF_8), key)));
        send(ActionEnum.AUTH, authVo);
        return next();
    }
}
