/*
 * Builds an OkHttpClient whose TLS setup uses the SSLContext socket factory and the single X509
 * trust manager obtained from KeyPinStore, and hands it out through getClient.
 */
package com.solvelio.android.network;

import android.content.Context;

import com.solvelio.android.helper.KeyPinStore;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CustomTrust {

    private OkHttpClient client;

    /**
     * A GeneralSecurityException is rethrown unchecked, but any other exception is only printed
     * and leaves the empty array, so the check below then throws IllegalStateException.
     */
    CustomTrust(Context context) {
        TrustManager[] trustManagers = new TrustManager[0];
        SSLSocketFactory sslSocketFactory = null;
        try {
            KeyPinStore instance = KeyPinStore.getInstance(context);

            SSLContext context1 = instance.getContext();
            trustManagers = instance.getTmf().getTrustManagers();
            sslSocketFactory = context1.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        // OkHttp takes the trust manager together with the factory; with no factory the field
        // stays null and getClient returns null.
        if (sslSocketFactory != null) {
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                    .build();
        }
    }

    public OkHttpClient getClient() {
        return client;
    }
}
