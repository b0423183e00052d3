/*
 * Static helpers for a peer-to-peer app whose peers are identified by Base64 Curve25519 public
 * keys and reached over HTTPS on global IPv6 addresses. Local addresses are collected from the
 * network interfaces, turned into "[addr]:port" strings, encrypted with an AES/GCM key derived
 * from the peer's public key and the private key held by MyApplication, and posted to a reachable
 * peer. Peer discovery pings stored addresses first and then asks other known peers about the
 * target. State is shared through MyApplication: DAOs, own key pair, port, websocket maps, chat
 * handler and preferences. The remaining helpers cover formatting, hashing, downloads, cache files
 * and process-wide TLS defaults.
 */
package com.dramerel.elephant.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.dramerel.elephant.db.dao.AddressDao;
import com.dramerel.elephant.db.dao.WhomDao;
import com.dramerel.elephant.db.domain.AddressDomain;
import com.dramerel.elephant.db.domain.WhomDomain;
import com.dramerel.elephant.db.domain.WordsDomain;
import com.dramerel.elephant.model.RequestVo;
import com.dramerel.elephant.model.ResponseVo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.whispersystems.curve25519.Curve25519;

public class CommonUtil {

    /**
     * Log tag used by pingAddress, updateAddress, downloadFile, publishAddress and saveFile.
     */
    static String TAG = "CommonUtil";

    /**
     * matches() tests the whole string, so this is true only when the entire lowercased input
     * equals one listed extension: "PNG" gives true, "a.png" gives false. A null argument throws
     * at toLowerCase.
     */
    public static boolean isImage(String url){
        boolean flag = false;

        url = url.toLowerCase();

        if(url.matches("jpg|jpeg|png|gif|bmp|webp|heic")){
            flag = true;
        }

        return flag;
    }

    /**
     * Same whole-string rule as isImage: "MOV" gives true, "clip.mov" gives false.
     */
    public static boolean isVideo(String url){
        boolean flag = false;

        url = url.toLowerCase();

        if(url.matches("mp4|avi|wmv|rmvb|flv|mov")){
            flag = true;
        }

        return flag;
    }

    /**
     * Creates the peer record with empty text fields and approved status only if it does not exist
     * yet. Its stored addresses are then replaced by this one ip. Deleting before creating leaves
     * exactly one address row for the id.
     */
    public static void saveUser(String ip, String whomId, WhomTypeEnum wte){
        WhomDao whomDao = MyApplication.getWhomDao();
        AddressDao addressDao = MyApplication.getAddressDao();

        if(!whomDao.existWhom(whomId)){
            whomDao.create(new WhomDomain(whomId, "", "", StatusEnum.WHOM_APPROVED, wte));
        }

        addressDao.deleteAddressByWhomId(whomId);
        addressDao.create(new AddressDomain(ip, whomId, StatusEnum.IP_APPROVED));
    }

    /**
     * Walks every interface and keeps non-loopback IPv6 addresses whose text does not begin with
     * fe80, fc, fd or ff00. InetAddress.toString() puts the host name (empty when none is held)
     * before a "/", so the prefix checks start at offset 1 to skip that slash.
     */
    public static List<String> getIpList(){
        List<String> addrs = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                Enumeration<InetAddress> inetAddrs = nif.getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet6Address) {
                        String ipStr = inetAddr.toString();

                        // Link-local addresses are only valid on one link and are not published.
                        if(ipStr.startsWith("fe80", 1)){
                            continue;
                        }

                        // unique local addresses, fc00::/7: fc.. and fd..
                        if(ipStr.startsWith("fc", 1)){
                            continue;
                        }

                        if(ipStr.startsWith("fd", 1)){
                            continue;
                        }

                        // Addresses with the multicast prefix ff00 are skipped as well.
                        if(ipStr.startsWith("ff00", 1)){
                            continue;
                        }

                        // without the zone suffix ("%wlan0"), which is no part of a URL host or of the peer's view of it
                        addrs.add(inetAddr.getHostAddress().split("%")[0]);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the addresses gathered so far are still returned, possibly
            // none.
            Log.e("IP Address", e.toString());
        }

        return addrs;
    }

    /**
     * Applies the same filter as getIpList and then formats each address as a URL authority with
     * the app's port. For example, 2001:db8::1 with port 8888 becomes "[2001:db8::1]:8888".
     * pingAddress and getFileList take strings in this form.
     */
    public static List<String> getAddressList(){
        List<String> tmpAddrs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                Enumeration<InetAddress> inetAddrs = nif.getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet6Address) {
                        String ipStr = inetAddr.toString();

                        if(ipStr.startsWith("fe80", 1)){
                            continue;
                        }

                        // unique local addresses, fc00::/7: fc.. and fd..
                        if(ipStr.startsWith("fc", 1)){
                            continue;
                        }

                        if(ipStr.startsWith("fd", 1)){
                            continue;
                        }

                        if(ipStr.startsWith("ff00", 1)){
                            continue;
                        }

                        // without the zone suffix ("%wlan0"), which is no part of a URL host or of the peer's view of it
                        tmpAddrs.add(inetAddr.getHostAddress().split("%")[0]);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }

        List<String> addrs = new ArrayList<>();
        for(String tmpAddr : tmpAddrs){
            // The brackets keep the colons of the IPv6 literal apart from the port separator.
            addrs.add("[" + tmpAddr + "]:" + MyApplication.getPort());
        }

        return addrs;
    }

    /**
     * Compares the fully qualified class name against at most 100 entries reported by
     * ActivityManager and stops at the first match.
     */
    public static boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(100);
        // An empty service list means the service cannot be running.
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Asks for storage, Wi-Fi and camera permissions in one request with request code 1. The
     * user's answer arrives asynchronously in the activity's onRequestPermissionsResult with that
     * code.
     */
    public static void askPermission(Activity activity){
        ActivityCompat.requestPermissions(activity,new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CAMERA}, 1);
    }

    /**
     * Decodes a Base64 PKCS#8 RSA private key, signs the message bytes with SHA256withRSA and
     * returns the signature in Base64. Base64.DEFAULT inserts line breaks, unlike base64Encode.
     * Any exception, such as a malformed key, yields null.
     */
    public static String sign(String message, String privateKeyStr) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKeyStr, Base64.DEFAULT));
            PrivateKey privateKey = factory.generatePrivate(keySpec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(message.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String validSign(String message, String publicKeyStr) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(publicKeyStr, Base64.DEFAULT));
            PublicKey privateKey = factory.generatePublic(keySpec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(privateKey);
            signature.verify(message.getBytes(StandardCharsets.UTF_8));
            signature.update(message.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the shell "mount" command and keeps the third space-separated field of each line that
     * contains ",mask=", provided that directory is executable. For the line "src on /mnt/x type
     * vfat rw,mask=0007" the kept field is /mnt/x. Any Throwable is printed and the paths found so
     * far are returned.
     */
    public static List<String> getAllPath(){
        List<String> pathList = new ArrayList<>();

        java.lang.Process mount = null;
        try {
            mount = Runtime.getRuntime().exec("mount");
            InputStream mountIn = mount.getInputStream();
            InputStreamReader mountIsr = new InputStreamReader(mountIn);
            BufferedReader mountBr = new BufferedReader(mountIsr);
            String line = null;
            while((line=mountBr.readLine())!=null){
                if(line.contains(",mask=")){
                    String mountPoint = line.split(" ")[2];
                    File file = new File(mountPoint);
                    if(file.canExecute()){
                        pathList.add(mountPoint);
                    }
                }
            }
            mountBr.close();mountIsr.close();mountIn.close();
        }catch (Throwable throwable){
            System.err.println(throwable);
        }

        return pathList;
    }

    /**
     * Builds an SSLContext around miTM and installs its socket factory as the process-wide
     * default. This affects every HttpsURLConnection opened afterwards but not the OkHttp clients
     * here, which get their factory from SSLSocketClient.
     */
    private static void trustAllHttpsCertificates() throws Exception {
        // Create a trust manager that does not validate certificate chains:
        TrustManager[] trustAllCerts = new TrustManager[1];
        TrustManager tm = new miTM();
        trustAllCerts[0] = tm;
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc
                .getSocketFactory());
    }

    /**
     * Both check methods have empty bodies and never throw, so the JSSE stack accepts any
     * presented chain. getAcceptedIssuers returns null instead of an array.
     */
    static class miTM implements TrustManager, X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }

        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Sets two process-wide HttpsURLConnection defaults: the trust manager from
     * trustAllHttpsCertificates and a verifier that returns true for every host. If the first step
     * throws, the hostname verifier is left unchanged.
     */
    public static void ignoreSsl() throws Exception {
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String urlHostName, SSLSession session) {
                return true;
            }
        };
        trustAllHttpsCertificates();
        HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }

    /**
     * Creates a new SimpleDateFormat on each call because that class keeps mutable state and
     * cannot be shared across threads. The result uses the device's default time zone.
     */
    public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * The client takes its TLS settings from SSLSocketClient, does not retry failed connections,
     * and gives each of connect, read and write 10 seconds.
     */
    public static OkHttpClient getClient(){
        return new OkHttpClient().newBuilder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(),SSLSocketClient.getX509TrustManager())  //设置信任证书
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .retryOnConnectionFailure(false)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * AES/GCM with a key of 16, 24 or 32 bytes. The 32-byte output of genShareKey selects AES-256.
     * GCM appends a 16-byte tag, so 100 input bytes become 116 output bytes. decrypt must use the
     * same IV bytes or the tag check fails. Crypto exceptions yield null.
     */
    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            SecretKey secretKey = new SecretKeySpec(key, "AES");

            byte[] iv = "wrmqHqCl3fbMJdp".getBytes(StandardCharsets.UTF_8);
            AlgorithmParameterSpec spec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reverses encrypt with the same IV. A wrong key or altered data fails the GCM tag check with
     * AEADBadTagException, a BadPaddingException subclass that is caught here, so the method
     * returns null.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = "wrmqHqCl3fbMJdp".getBytes(StandardCharsets.UTF_8);
            AlgorithmParameterSpec spec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), spec);

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                 | InvalidKeyException | BadPaddingException
                 | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * NO_WRAP keeps the output on one line, so it can be embedded in JSON fields and query values.
     */
    public static String base64Encode(byte[] key) {
        return new String(Base64.encode(key, Base64.NO_WRAP));
    }

    public static byte[] base64Decode(String key) {
        return Base64.decode(key, Base64.NO_WRAP);
    }

    /**
     * X25519 agreement between the peer's 32-byte public key (peer ids are those keys in Base64)
     * and this device's private key. Both sides compute the same 32 bytes, which encrypt and
     * decrypt use as the AES key.
     */
    public static byte[] genShareKey(byte[] theirPublicKey){
        Curve25519 cipher = Curve25519.getInstance(Curve25519.BEST);
        return cipher.calculateAgreement(theirPublicKey, MyApplication.getPrivateKey());
    }

    /**
     * Wraps the text in a MESSAGE action and encrypts the MessageVo JSON with the key shared with
     * the recipient. The result is sent over the outgoing websocket for that id if one exists,
     * otherwise over the incoming one. True means the frame was handed to a socket, not that it
     * was delivered; false means no socket is open for the id.
     */
    public static boolean sendMessage(String whomId, String message){
        RequestVo.BaseVo baseVo = new RequestVo.BaseVo();
        baseVo.setAction(ActionEnum.MESSAGE.toInt());
        baseVo.setMessage("C 发送消息");
        RequestVo.MessageVo messageVo =
                new RequestVo.MessageVo(message);
        byte[] shareKey = CommonUtil.genShareKey(CommonUtil.base64Decode(whomId));
        baseVo.setData(CommonUtil.base64Encode(CommonUtil.encrypt(JSON.toJSONString(messageVo).getBytes(StandardCharsets.UTF_8), shareKey)));

        WSClient wsClient = MyApplication.getClientWebSocketMap().get(whomId);
        if(wsClient != null){
            wsClient.send(JSON.toJSONString(baseVo));
        } else{
            if (MyApplication.getServerWebSocketMap().get(whomId) != null){
                MyApplication.getServerWebSocketMap().get(whomId).send(JSON.toJSONString(baseVo));
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Size equality plus containsAll ignores order and multiplicity. For example, [x, x, y] and
     * [x, y, y] compare as equal.
     */
    public static boolean equalList(List a, List b) {
        return a.size() == b.size() && a.containsAll(b);
    }

    /**
     * Only the connect timeout is set here, so reads and writes keep OkHttp's 10-second default.
     * Retries are off, as in getClient.
     */
    public static OkHttpClient getHttpClient(int second){
        return new OkHttpClient().newBuilder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(),SSLSocketClient.getX509TrustManager())  //设置信任证书
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .retryOnConnectionFailure(false)
                .connectTimeout(second, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Each attempt has one second to connect. A request that fails on port 8888 or returns a
     * non-2xx status is retried once through the overload on port 8887.
     */
    public static boolean ping(String ip){
        OkHttpClient client = getHttpClient(1);

        Request request =new Request.Builder().url("https://[" + ip +"]:8888/v1/ping").build();
        Call call= client.newCall(request);
        boolean ok = false;
        try {
            Response response= call.execute();
            ok = response.isSuccessful();
            response.close();
        } catch (IOException e) {
        }

        // fall back to the secondary port
        if(!ok){
            ok = ping(ip, "8887");
        }

        return ok;
    }

    /**
     * Catches every exception, including a malformed URL built from a bad ip, and reports any
     * failure as false.
     */
    public static boolean ping(String ip, String port){
        OkHttpClient client = getHttpClient(1);

        Request request =new Request.Builder().url("https://[" + ip +"]:" + port + "/v1/ping").build();
        Call call= client.newCall(request);
        try {
            Response response= call.execute();
            boolean ok = response.isSuccessful();
            response.close();
            return ok;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The address must already include host and port, such as "[2001:db8::1]:8888" from
     * getAddressList. The scheme and path are added here.
     */
    public static boolean pingAddress(String address){
        OkHttpClient client = getHttpClient(1);

        boolean ok = false;
        Request request =new Request.Builder().url("https://" + address +"/v1/ping").build();
        Call call= client.newCall(request);
        try {
            Response response= call.execute();
            ok = response.isSuccessful();
            response.close();
        } catch (Exception e) {
            Log.i(TAG, "pingAddress failed, address:" + address);
        }

        return ok;
    }

    /**
     * Any non-2xx status or IOException leaves the empty AddressListVo created at the start. Only
     * IOException is caught, so a JSON parse error propagates to the caller.
     */
    public static ResponseVo.AddressListVo getAddress(String address, String key){
        ResponseVo.AddressListVo addrVo = new ResponseVo.AddressListVo();
        OkHttpClient client = getHttpClient(1);

        // Uri.encode escapes characters such as "+", "/" and "=" that Base64 keys contain, so they
        // are not misread in the query string.
        key = Uri.encode(key);

        Request request =new Request.Builder().url("https://" + address +"/v1/address?key=" + key).build();
        Call call= client.newCall(request);
        try {
            Response response= call.execute();
            if(response.isSuccessful()){
                addrVo = JSON.parseObject(Objects.requireNonNull(response.body()).string(), ResponseVo.AddressListVo.class);
            }
            response.close();
        } catch (IOException ignored) {

        }

        return addrVo;
    }

    /**
     * Posts the key and data as a JSON AddressBody. publishAddress passes its own public key and
     * the encrypted address list. Returns true only for a 2xx response; every exception is logged
     * and gives false.
     */
    public static boolean updateAddress(String address, String key, String data) {
        OkHttpClient client = getClient();

        boolean ok = false;

        String json = JSON.toJSONString(new RequestVo.AddressBody(key, data));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request =new Request.Builder()
                .url("https://" + address +"/v1/address")
                .post(body)
                .build();
        Call call= client.newCall(request);
        try {
            Response response= call.execute();
            ok = response.isSuccessful();
            response.close();
        } catch (Exception e) {
            Log.i(TAG, "updateAddress failed, key:" + key);
        }

        return ok;
    }

    /**
     * Asks each valid known ip, except this device's own, for the peer's record on port 8888 with
     * depth=0. Every non-empty body is collected, so the list can hold several answers or none.
     * The requests run on a worker thread and join() blocks the caller until all finish; the join
     * also makes the worker's writes to the list visible here.
     */
    public static List<String> getWhomIp(String whomId){
        List<String> addresses = new ArrayList<>();
        // 创建一个线程来发送 HTTP 请求
        Thread thread = new Thread(() -> {

            List<String> ipList = MyApplication.getIpDao().findValidIpList();
            for(String ip : ipList){
                if (MyApplication.getMyIpList().contains(ip)) {
                    continue;
                }

                OkHttpClient client = getClient();

                Request request = new Request.Builder()
                        .url("https://[" + ip + "]:8888/v1/whom?whom_id=" + Uri.encode(whomId) + "&depth=0")
                        .build();

                try {
                    Call call = client.newCall(request);
                    Response response = call.execute();
                    if(response.code() == 200 && response.body()!= null){
                        // the body can only be read once
                        String body = Objects.requireNonNull(response.body()).string();
                        if(!body.equals("")){
                            addresses.add(body);
                        }
                    }
                    response.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return addresses;
    }

    /**
     * First tries the peer's own non-expired ips that answer ping and returns the first of them.
     * Otherwise it asks each other valid ip that answers ping and returns the first non-empty
     * body. Returns "" when nothing answers.
     */
    public static String getValidIp(String whomId) {
        List<String> ipList = MyApplication.getIpDao().findIpListByWhomId(whomId);

        String address;
        for(String ip : ipList){
            if(!MyApplication.getIpDao().isExpired(ip) && ping(ip)){
                return ip;
            }
        }

        address = "";
        List<String> ipList2 = MyApplication.getIpDao().findValidIpList();
        for(String ip : ipList2){
            if(!ipList.contains(ip) && ping(ip)){
                OkHttpClient client = getClient();
                Call call;
                try{
                    call = client.newCall(new Request.Builder()
                            .url("https://[" + ip + "]:8888/v1/whom?whom_id="
                                    + URLEncoder.encode(whomId, "UTF-8"))
                            .build());
                    Response response = call.execute();
                    if(response.code() == 200 && response.body() != null){
                        address = Objects.requireNonNull(response.body()).string();
                    }
                    response.close();
                    // A non-empty answer ends the search. An empty or failed one moves on to the
                    // next ip.
                    if(!address.equals("")){
                        return address;
                    }
                }catch (Exception ignore){}
            }
        }

        return "";
    }

    /**
     * Same two-phase search as getValidIp, over host:port addresses. Stored addresses of the peer
     * are pinged first. Other reachable addresses are then asked for the peer's address list, and
     * the first entry of the first non-empty result is returned. Returns "" when no source
     * answers.
     */
    public static String getValidAddress(String whomId) {
        List<String> addressList = MyApplication.getAddressDao().findAddressListByWhomId(whomId);

        String address;
        for(String ip : addressList){
            if(pingAddress(ip)) {
                return ip;
            }
        }

        address = "";
        List<String> addressList2 = MyApplication.getAddressDao().findValidAddressList();
        for(String addr : addressList2){
            if(!addressList.contains(addr) && pingAddress(addr)){
                OkHttpClient client = getClient();
                Call call;
                try{
                    call = client.newCall(new Request.Builder()
                            .url("https://" + addr + "/v1/address?key=" + URLEncoder.encode(whomId, "UTF-8"))
                            .build());
                    Response response = call.execute();
                    if(response.code() == 200 && response.body() != null){
                        ResponseVo.GetAddressVo getAddressVo = JSON.parseObject(Objects.requireNonNull(response.body()).string(), ResponseVo.GetAddressVo.class);
                        // If the result list is null, this throws inside the try and the exception
                        // is swallowed, so the loop moves on to the next address.
                        if(!getAddressVo.getResult().isEmpty()){
                            address = getAddressVo.getResult().get(0);
                        }
                    }
                    response.close();
                }catch (Exception ignore){}
                if(!address.isEmpty()){
                    return address;
                }
            }
        }

        return address;
    }

    /**
     * Writes the text to logcat and stores it as a received message under this device's own public
     * key, so it appears in the chat with oneself. An open chat screen is notified through a
     * what=1 message whose bundle holds whomId and text. Storing is skipped while the key is empty
     * or the DAO is not ready. All failures are only logged.
     */
    public static void insertLog(String text){
        try {
            Log.e("Insert Log", text);

            if(MyApplication.getPublicKeyStr() == null || "".equals(MyApplication.getPublicKeyStr())
                    || MyApplication.getWordsDao() == null) {
                return;
            }

            WordsDomain wordsDomain = new WordsDomain();
            wordsDomain.setWhomId(MyApplication.getPublicKeyStr());
            wordsDomain.setContent(text);
            wordsDomain.setStatus(StatusEnum.WORDS_RECEIVED.toInt());
            MyApplication.getWordsDao().create(wordsDomain);

            Handler mainChatHandler = MyApplication.getChatHandler();
            if (mainChatHandler != null) {
                Message ms = new Message();
                Bundle b = new Bundle();
                ms.what = 0x1;
                b.putString("whomId", MyApplication.getPublicKeyStr().trim());
                b.putString("text", text);
                ms.setData(b);
                mainChatHandler.sendMessage(ms);
            }
        }catch (Exception e){
            Log.e("Insert Log","insert log error" + e);
        }
    }

    /**
     * Reads the file in 8 KB chunks into an MD5 digest. The digest becomes lowercase hex through
     * BigInteger, which drops leading zeros, so a digest whose first byte is 0x0a gives 31
     * characters instead of 32. I/O errors propagate to the caller.
     */
    public static String getFileMD5(File file) throws Exception {
        // 创建MessageDigest对象
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // 读取文件并更新digest
        try (InputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 8];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        // 获取MD5值
        byte[] md5Bytes = digest.digest();
        // 将MD5值转换为字符串
        BigInteger md5Number = new BigInteger(1, md5Bytes);
        String md5 = md5Number.toString(16);
        return md5;
    }

    /**
     * Requests up to 9999 entries in one page with a 3-second connect timeout. A 2xx response
     * returns the parsed list; 401 returns null so callers can detect an unauthorised request; any
     * other status or failure returns an empty FileListVo.
     */
    public static ResponseVo.FileListVo getFileList(String address){
        ResponseVo.FileListVo fileListVo = new ResponseVo.FileListVo();

        OkHttpClient client = CommonUtil.getHttpClient(3);

        Request request =new Request.Builder()
                .url("https://" + address + "/v1/files?offset=0&limit=9999")
                .build();

        Call call= client.newCall(request);
        try {
            Response response= call.execute();
            if(response.isSuccessful()){
                fileListVo = JSON.parseObject(Objects.requireNonNull(response.body()).string(), ResponseVo.FileListVo.class);
            } else if(response.code() == 401){
                fileListVo = null;
            }
            response.close();
        } catch (Exception e) {
            Log.e("Get File", "get file failed: " + e);
        }

        return fileListVo;
    }

    /**
     * Returns "" for a missing key, so an unset value and an empty value look the same to the
     * caller.
     */
    public static String getConfig(String key){
        SharedPreferences sp = MyApplication.getSharedPreferences();
        return sp.getString(key, "");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getConfig already sees the new value.
     */
    public static void setConfig(String key, String value){
        SharedPreferences sp = MyApplication.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Uses binary units with one decimal place, and no decimal above 100 within the MB and KB
     * ranges. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 209715200 gives "200 MB".
     * Exactly 100 KB stays "100.0 KB" because the test is strictly greater. String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public static String convertFileSize(long size) {
        if (size >= 1024 * 1024 * 1024) {
            float sizeInGB = (float) size / (1024 * 1024 * 1024);
            return String.format("%.1f GB", sizeInGB);
        } else if (size >= 1024 * 1024) {
            float sizeInMB = (float) size / (1024 * 1024);
            if (sizeInMB > 100) {
                return String.format("%.0f MB", sizeInMB);
            } else {
                return String.format("%.1f MB", sizeInMB);
            }
        } else if (size >= 1024) {
            float sizeInKB = (float) size / 1024;
            if (sizeInKB > 100) {
                return String.format("%.0f KB", sizeInKB);
            } else {
                return String.format("%.1f KB", sizeInKB);
            }
        } else {
            return String.format("%d B", size);
        }
    }

    /**
     * The four bytes of the hash code are taken apart and put back in the same positions, so the
     * result equals str.hashCode(). Read as an ARGB int, its top byte is the alpha. A null
     * argument throws.
     */
    public static int genColorByString(String str){
        int hash = str.hashCode();
        int red = (hash >> 24) & 0xFF;
        int green = (hash >> 16) & 0xFF;
        int blue = (hash >> 8) & 0xFF;
        int color = (red << 24) | (green << 16) | (blue << 8) | (hash & 0xFF);
        return color;
    }

    /**
     * The file name is everything after "filename=" in Content-Disposition, URL-decoded, so
     * 'attachment; filename=a%20b.txt' gives "a b.txt". If the header or that token is missing,
     * decoding a null name throws and is caught. The result then holds null bytes and a null name,
     * as it does for a non-2xx response or a network failure.
     */
    public static DownloadFileResult downloadFile(String urlStr){
        OkHttpClient client = CommonUtil.getClient();
        Request request =new Request.Builder().url(urlStr).build();
        Call call= client.newCall(request);
        byte[] fileContent = null;
        String filename = null;
        try {
            Response response= call.execute();
            if(response.isSuccessful()) {
                // 获取Content-Disposition头部信息
                String contentDisposition = response.header("Content-Disposition");
                if (contentDisposition != null) {
                    // 查找"filename="的位置
                    int filenameIndex = contentDisposition.indexOf("filename=");
                    if (filenameIndex > -1) {
                        // 获取文件名（从索引处开始的子字符串）
                        filename = contentDisposition.substring(filenameIndex + "filename=".length());
                    }
                }

                filename = URLDecoder.decode(filename, "UTF-8");

                fileContent = Objects.requireNonNull(response.body()).bytes();
                Log.i(TAG, "Download file succeed");
            }
            response.close();
        } catch (Exception e) {
            Log.i(TAG, "Download file failed");
        }
        DownloadFileResult downloadFileResult = new DownloadFileResult();
        downloadFileResult.setFileBytes(fileContent);
        downloadFileResult.setFileName(filename);

        return downloadFileResult;
    }

    /**
     * Does nothing when the device has no global IPv6 address. Otherwise, for each known peer, it
     * finds a reachable address, encrypts the JSON list of own addresses with the key shared with
     * that peer, and posts it under this device's public key. Each outcome is recorded through
     * insertLog. The network calls block, so this must run off the main thread.
     */
    public static void publishAddress() {
        List<String> myAddresses = CommonUtil.getAddressList();
        if(!myAddresses.isEmpty()) {
            List<String> whomIdList = MyApplication.getWhomDao().findAllWhom();

            for(String whom:whomIdList){
                // 获取可用的Address
                String validAddress = CommonUtil.getValidAddress(whom);
                if("".equals(validAddress)){
                    continue;
                }

                // 发送通知
                byte[] shareKey = CommonUtil.genShareKey(CommonUtil.base64Decode(whom));
                String encryptedData = CommonUtil.base64Encode(CommonUtil.encrypt(
                        JSON.toJSONString(myAddresses).getBytes(StandardCharsets.UTF_8), shareKey));
                if(CommonUtil.updateAddress(validAddress, MyApplication.getPublicKeyStr(), encryptedData)){
                    Log.e(TAG,whom + "：Address通知成功");
                    CommonUtil.insertLog(whom + "：Address通知成功");
                } else {
                    Log.e(TAG,whom + "：Address通知失败");
                    CommonUtil.insertLog(whom + "：Address通知失败");
                }
            }
        }
    }

    /**
     * Writes the bytes into the app's cache directory, replacing any existing file with that name.
     * Returns false if the directory is null or not writable, or if the write fails.
     */
    public static boolean saveFile(byte[] data, String fileName) {
        boolean success = false;

        // 获取外部存储的cache目录
        File cacheDir = MyApplication.getMyCacheDir();

        if (cacheDir != null && cacheDir.canWrite()) {
            // 创建文件
            File file = new File(cacheDir, fileName);

            // 保存字节数组到文件
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
                fos.close();
                success = true;
                // 日志输出文件路径
                Log.i(TAG, "File saved to " + file.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "Error saving file", e);
            }
        } else {
            Log.e(TAG, "No external cache directory available!");
        }
        return success;
    }
}
