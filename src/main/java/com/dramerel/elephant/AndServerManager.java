/*
 * Wraps an AndServer web server that serves TLS on the IPv6 wildcard address, at the port returned
 * by MyApplication.getPort. The constructor builds the server once, taking its SSL context from a
 * keystore asset. startServer and stopServer check the server's running state first, so repeated
 * calls do nothing.
 */
package com.dramerel.elephant;

import android.content.Context;
import android.util.Log;

import com.dramerel.elephant.common.MyApplication;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AndServerManager {
    private static final String TAG = "AndServerManager";
    private final Server mServer;

    /**
     * Throws only if "::" cannot be resolved; a literal address is parsed without any name lookup.
     */
    public AndServerManager(Context context) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName("::");
        // The empty socket initializer leaves each accepted TLS socket with its defaults, the
        // timeout is 10 seconds, and listener events are only logged.
        mServer = AndServer.webServer(context)
            .inetAddress(inetAddress)
            .sslContext(getSSLContext(context))
            .sslSocketInitializer(sslSocket -> {})
            .port(MyApplication.getPort())
            .timeout(10, TimeUnit.SECONDS)
            .listener(new Server.ServerListener() {
                @Override
                public void onStarted() {
                    Log.d(TAG, "onStarted");
                }
                @Override
                public void onStopped() {
                    Log.d(TAG, "onStopped");
                }
                @Override
                public void onException(Exception e) {
                    Log.d(TAG, "onException:" + e);
                    e.printStackTrace();
                }
            })
            .build();
    }

    public void startServer() {
        if (!mServer.isRunning()) {
            mServer.startup();
        }
    }

    public void stopServer() {
        if (mServer.isRunning()) {
            mServer.shutdown();
        }
    }

    /**
     * Opens server.bks from the app assets as a BKS store and uses it both as the server's key
     * material and as its trust store; any failure is printed and null is returned.
     */
    private SSLContext getSSLContext(Context context) {
        SSLContext sslContext = null;
        try {
            // Load the BKS server keystore from the assets
            KeyStore serverKS = KeyStore.getInstance("BKS");
            serverKS.load(context.getAssets().open("server.bks"), "KEYSTORE_PASSWORD".toCharArray());

            // Create a KeyManagerFactory with the default algorithm
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Initialize KeyManagerFactory with keyStore and key password
            kmf.init(serverKS, "KEY_PASSWORD".toCharArray());

            // Create a TrustManagerFactory with the default algorithm
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust the certificates in the keystore
            tmf.init(serverKS);

            // Create a TLS SSLContext
            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Builds a trust-only context. One X.509 certificate read from certificatePath goes into an
     * empty in-memory store under a fixed alias, and no key managers are given, so the context can
     * check peers but presents no certificate; failures return null.
     */
    private SSLContext genSSLContext() {
        SSLContext sslContext = null;
        try {
            // 创建KeyStore对象
            String certificatePath = "./";
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            FileInputStream fileInputStream = new FileInputStream(certificatePath);
            Certificate certificate = certificateFactory.generateCertificate(fileInputStream);
            KeyStore ks = KeyStore.getInstance("JKS");  // 使用JKS格式
            ks.load(null, null);
            ks.setCertificateEntry("elephantTrustCert", certificate);
            // 创建TrustManagerFactory对象
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // 初始化TrustManagerFactory对象
            trustManagerFactory.init(ks);
            // 创建SSLContext对象
            sslContext = SSLContext.getInstance("TLS");
            // 初始化SSLContext对象
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException |
                 KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext;
    }
}
