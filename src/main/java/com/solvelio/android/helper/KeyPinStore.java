package com.solvelio.android.helper;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS set-up with pinned server certificates for CustomTrust. The X.509 certificates (PEM or DER)
 * shipped in the app's assets under "pins/" make up the key store that server chains are checked
 * against. With no pinned certificate shipped, the platform's trust store is used. Plain HTTP
 * connections do not go through this at all.
 */
public class KeyPinStore {

    private static final String PIN_FOLDER = "pins";

    private static KeyPinStore instance;

    private final TrustManagerFactory tmf;
    private final SSLContext sslContext;

    /**
     * Built once, from the assets of the first context passed; later calls reuse it.
     */
    public static synchronized KeyPinStore getInstance(Context context) throws GeneralSecurityException, IOException {
        if (instance == null) {
            instance = new KeyPinStore(context);
        }
        return instance;
    }

    private KeyPinStore(Context context) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) makes an empty store, which must exist before entries are added.
        keyStore.load(null, null);

        // A null context ships no pins, so the platform trust store is used.
        if (context != null) {
            AssetManager assets = context.getAssets();
            String[] names;
            try {
                names = assets.list(PIN_FOLDER);
            } catch (IOException e) {
                // No pins folder in this build.
                names = null;
            }
            if (names != null) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                for (String name : names) {
                    // A file may hold several certificates. Two in one file become entries name-0
                    // and name-1.
                    try (InputStream in = assets.open(PIN_FOLDER + "/" + name)) {
                        int index = 0;
                        // A file that does not parse as X.509 throws and ends the whole build.
                        for (Certificate certificate : certificateFactory.generateCertificates(in)) {
                            keyStore.setCertificateEntry(name + "-" + index++, certificate);
                        }
                    }
                }
            }
        }

        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing null selects the platform's store. An empty key store here would match no server
        // chain.
        tmf.init(keyStore.size() > 0 ? keyStore : null);

        sslContext = SSLContext.getInstance("TLS");
        // No key managers means no client certificate is offered. A null SecureRandom uses the
        // default one.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    public SSLContext getContext() {
        return sslContext;
    }

    public TrustManagerFactory getTmf() {
        return tmf;
    }
}
