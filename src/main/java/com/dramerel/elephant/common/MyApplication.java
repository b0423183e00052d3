/*
 * Holds app-wide state in static fields behind static getters and setters. This covers the key
 * pair as Base64 text and decoded bytes, the DAO instances, the UI Handlers, a short-lived token,
 * the maps of open WebSocket connections, storage locations and the server port. The class sets
 * none of these up itself: most getters return null until other code calls the matching setter.
 * The exceptions are fileCache, port and isOnService, which have initial values, and the IP list
 * and the two connection maps, which the getters create on first use. WSClient reads the client
 * map and the chat Handler from here.
 */
package com.dramerel.elephant.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.dramerel.elephant.db.dao.AddressDao;
import com.dramerel.elephant.db.dao.FileDao;
import com.dramerel.elephant.db.dao.IpDao;
import com.dramerel.elephant.db.dao.SecretKeyDao;
import com.dramerel.elephant.db.dao.WhomDao;
import com.dramerel.elephant.db.dao.WordsDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;

public class MyApplication extends Application {

    /**
     * Raw key bytes. The String setters keep these in step with the Base64 text, but the byte[]
     * setters do not update the text.
     */
    private static byte[] publicKey;
    private static byte[] privateKey;
    private static String publicKeyStr;
    private static String privateKeyStr;
    private static IpDao ipDao;
    private static WhomDao whomDao;
    private static WordsDao wordsDao;
    private static AddressDao addressDao;
    private static FileDao fileDao;
    private static SecretKeyDao secretKeyDao;
    /**
     * Set by UI code; WSClient posts received chat text to chatHandler only when it is non-null.
     */
    private static Handler chatListHandler;
    private static Handler chatHandler;
    private static Handler publicHandler;
    private static SharedPreferences sharedPreferences;
    /**
     * Latest token from genToken; null until the first call.
     */
    private static String token;
    /**
     * Expiry in epoch milliseconds. It starts at 0, so before any genToken call it already lies in
     * the past.
     */
    private static long tokenExpirationTime;
    /**
     * Not created lazily: getIpWhiteListMap returns null until setIpWhiteListMap is called.
     */
    private static Map<String, Date> ipWhiteListMap;
    private static String myAddress;
    private static File myCacheDir;
    private static File storageFile;
    private static List<String> myIpList;
    private static String myStoragePath;
    /**
     * Outgoing connections keyed by peer id; WSClient.onClose removes its own entry using its
     * public key string.
     */
    private static Map<String, WSClient> clientWebSocketMap;
    /**
     * Incoming connections by peer id; the next map goes the other way, from socket to public key,
     * and only this first one is created on demand.
     */
    private static Map<String, WebSocket> serverWebSocketMap;
    private static Map<WebSocket, String> serverWebSocket2PublicKeyMap;
    /**
     * Created when the class loads, so getFileCache never returns null.
     */
    private static Map<String, Object> fileCache = new HashMap<>();
    /**
     * Listening port used until setPort replaces it.
     */
    private static int port = 11111;
    private static boolean isOnService = false;

    // 版本号
    public String appVersion = "v0.1";


    public static String getPrivateKeyStr() {
        return privateKeyStr;
    }

    /**
     * Trims once for the stored text and Base64-decodes the same trimmed text, so both forms
     * match. A null argument throws NullPointerException, and malformed Base64 makes Base64.decode
     * throw IllegalArgumentException.
     */
    public static void setPrivateKeyStr(String privateKeyStr) {
        MyApplication.privateKeyStr = privateKeyStr.trim();
        MyApplication.privateKey = Base64.decode(privateKeyStr.trim(), Base64.DEFAULT);

    }

    public static String getPublicKeyStr() {
        return publicKeyStr;
    }

    /**
     * Same steps as setPrivateKeyStr, applied to the public key.
     */
    public static void setPublicKeyStr(String publicKeyStr) {
        MyApplication.publicKeyStr = publicKeyStr.trim();
        MyApplication.publicKey = Base64.decode(publicKeyStr.trim(), Base64.DEFAULT);

    }

    public static byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Replaces only the bytes; privateKeyStr keeps its previous text.
     */
    public static void setPrivateKey(byte[] privateKey) {
        MyApplication.privateKey = privateKey;
    }

    public static byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Replaces only the bytes; publicKeyStr keeps its previous text.
     */
    public static void setPublicKey(byte[] publicKey) {
        MyApplication.publicKey = publicKey;
    }

    public static String getMyAddress() {
        return myAddress;
    }

    public static void setMyAddress(String myAddress) {
        MyApplication.myAddress = myAddress;
    }

    public static Map<String, Date> getIpWhiteListMap() {
        return ipWhiteListMap;
    }

    public static void setIpWhiteListMap(Map<String, Date> ipWhiteListMap) {
        MyApplication.ipWhiteListMap = ipWhiteListMap;
    }

    public static File getMyCacheDir() {
        return myCacheDir;
    }

    public static void setMyCacheDir(File myCacheDir) {
        MyApplication.myCacheDir = myCacheDir;
    }


    /**
     * Returns the shared map itself, so callers add and remove entries on it directly.
     */
    public static Map<String, Object> getFileCache() {
        return fileCache;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int port) {
        MyApplication.port = port;
    }

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static void setSharedPreferences(SharedPreferences sharedPreferences) {
        MyApplication.sharedPreferences = sharedPreferences;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Each call replaces the previous token, so only the latest one is held. The expiry is 1000 *
     * 60 * 2 = 120000 ms after now, so a token made at time t lapses at t + 120000.
     */
    public static String genToken() {
        token = UUID.randomUUID().toString();
        // 2分钟内有效时长
        tokenExpirationTime = System.currentTimeMillis() + 1000 * 60 * 2;
        return token;
    }

    public static long getTokenExpirationTime() {
        return tokenExpirationTime;
    }

    /**
     * Keeps the token text but moves the expiry 120000 ms before now, so any check against
     * getTokenExpirationTime sees it as expired. getToken still returns the old string.
     */
    public static void clearToken() {
        // 失效
        tokenExpirationTime = System.currentTimeMillis() - 1000 * 60 * 2;
    }

    public static String getMyStoragePath() {
        return myStoragePath;
    }

    public static void setMyStoragePath(String myStoragePath) {
        MyApplication.myStoragePath = myStoragePath;
    }

    public static boolean isIsOnService() {
        return isOnService;
    }

    public static void setIsOnService(boolean isOnService) {
        MyApplication.isOnService = isOnService;
    }

    public static File getStorageFile() {
        return storageFile;
    }

    /**
     * Also sets myStoragePath from the file's absolute path, so the two stay aligned; a null file
     * throws NullPointerException. Calling setMyStoragePath alone leaves storageFile unchanged.
     */
    public static void setStorageFile(File storageFile) {
        MyApplication.storageFile = storageFile;
        MyApplication.myStoragePath = storageFile.getAbsolutePath();
    }

    /**
     * Creates an empty list on first access, and again after setMyIpList(null), so callers never
     * get null.
     */
    public static List<String> getMyIpList() {
        if (MyApplication.myIpList == null) {
            MyApplication.myIpList = new ArrayList<>();
        }
        return MyApplication.myIpList;
    }

    public static void setMyIpList(List<String> myIpList) {
        MyApplication.myIpList = myIpList;
    }

    public static WhomDao getWhomDao() {
        return MyApplication.whomDao;
    }

    public static void setWhomDao(WhomDao whomDao) {
        MyApplication.whomDao = whomDao;
    }

    public static IpDao getIpDao() {
        return MyApplication.ipDao;
    }

    public static void setIpDao(IpDao ipDao) {
        MyApplication.ipDao = ipDao;
    }

    public static SecretKeyDao getSecretKeyDao() {
        return MyApplication.secretKeyDao;
    }

    public static void setSecretKeyDao(SecretKeyDao secretKeyDao) {
        MyApplication.secretKeyDao = secretKeyDao;
    }

    public static WordsDao getWordsDao() {
        return MyApplication.wordsDao;
    }

    public static void setWordsDao(WordsDao wordsDao) {
        MyApplication.wordsDao = wordsDao;
    }

    public static AddressDao getAddressDao() {
        return MyApplication.addressDao;
    }

    public static void setAddressDao(AddressDao addressDao) {
        MyApplication.addressDao = addressDao;
    }

    public static FileDao getFileDao() {
        return MyApplication.fileDao;
    }

    public static void setFileDao(FileDao fileDao) {
        MyApplication.fileDao = fileDao;
    }

    /**
     * Created on first access; the same map is later filled by addWSServer.
     */
    public static Map<String, WebSocket> getServerWebSocketMap() {
        if (serverWebSocketMap == null) {
            serverWebSocketMap = new HashMap<>();
        }
        return serverWebSocketMap;
    }

    public static void setServerWebSocketMap(Map<String, WebSocket> serverWebSocketMap) {
        MyApplication.serverWebSocketMap = serverWebSocketMap;
    }

    public static Map<String, WSClient> getClientWebSocketMap() {
        if (clientWebSocketMap == null) {
            clientWebSocketMap = new HashMap<>();
        }
        return clientWebSocketMap;
    }

    public static void setClientWebSocketMap(Map<String, WSClient> clientWebSocketMap) {
        MyApplication.clientWebSocketMap = clientWebSocketMap;
    }

    /**
     * Unlike the other two connection maps, this returns null until
     * setServerWebSocket2PublicKeyMap is called.
     */
    public static Map<WebSocket, String> getServerWebSocket2PublicKeyMap() {
        return serverWebSocket2PublicKeyMap;
    }

    public static void setServerWebSocket2PublicKeyMap(Map<WebSocket, String> serverWebSocket2PublicKeyMap) {
        MyApplication.serverWebSocket2PublicKeyMap = serverWebSocket2PublicKeyMap;
    }

    public static Handler getChatListHandler() {
        return chatListHandler;
    }

    public static void setChatListHandler(Handler chatListHandler) {
        MyApplication.chatListHandler = chatListHandler;
    }

    public static Handler getPublicHandler() {
        return publicHandler;
    }

    public static void setPublicHandler(Handler publicHandler) {
        MyApplication.publicHandler = publicHandler;
    }

    public static Handler getChatHandler() {
        return chatHandler;
    }

    public static void setChatHandler(Handler chatHandler) {
        MyApplication.chatHandler = chatHandler;
    }

    /**
     * 添加WSClient
     * @param whomId
     * @param webSocket
     */
    public static void addWSClient(String whomId, WSClient webSocket) {
        // Same lazy creation as getClientWebSocketMap. put replaces any earlier client stored
        // under the same whomId without closing it.
        if (MyApplication.clientWebSocketMap == null) {
            MyApplication.clientWebSocketMap = new HashMap<>();
        }
        MyApplication.clientWebSocketMap.put(whomId, webSocket);
    }

    /**
     * 添加WebSocket
     * @param whomId
     * @param webSocket
     */
    public static void addWSServer(String whomId, WebSocket webSocket) {
        // Same lazy creation as getServerWebSocketMap; a second socket for the same whomId
        // replaces the first in the map.
        if (MyApplication.serverWebSocketMap == null) {
            MyApplication.serverWebSocketMap = new HashMap<>();
        }
        MyApplication.serverWebSocketMap.put(whomId, webSocket);
    }
}
