package com.solvelio.android.ui.rss;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.solvelio.android.helper.ServiceConnection;
import com.solvelio.android.helper.ServiceConnectionCallback;

import java.util.List;

/**
 * Binds the device's Custom Tabs service for a screen, warms it up once connected, and lets the
 * screen hint at a URL that it may open soon. Without a Custom Tabs browser nothing is bound and
 * mayLaunchUrl answers false.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {
    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;
    private ConnectionCallback mConnectionCallback;

    /**
     * Binds the Custom Tabs service of the first browser that offers one, if it is not bound yet.
     */
    public void bindCustomTabsService(Activity activity) {
        // The guard makes a repeated bind a no-op. Only one connection is kept, so a second
        // binding would never be unbound.
        if (mClient != null || mConnection != null) {
            return;
        }

        // With a null package list, the library picks the preferred installed browser that
        // supports Custom Tabs. It returns null when there is none, and then nothing is bound.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }

        mConnection = new ServiceConnection(this);
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
            // Clearing on a failed bind lets a later call try again, and keeps unbind from
            // releasing a binding that was never made.
            mConnection = null;
        }
    }

    /**
     * Releases the binding made by bindCustomTabsService.
     */
    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        // Android does not call onServiceDisconnected for an explicit unbind, so the client and
        // session are cleared here. Clearing mConnection lets a later bind work again.
        activity.unbindService(mConnection);
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
    }

    /**
     * Tells the browser that uri may be opened soon, so it can start loading it.
     *
     * @return false when the service is not connected.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        // mClient is set only in onServiceConnected. A hint given before the connection is
        // dropped, not queued.
        if (mClient == null) {
            return false;
        }

        CustomTabsSession session = getSession();
        if (session == null) {
            return false;
        }

        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    /**
     * The session is made on first use and then reused. It is dropped when the client goes, so a
     * reconnect gets a session from the new client. If newSession gives null, the next call tries
     * again.
     */
    private CustomTabsSession getSession() {
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(null);
        }
        return mCustomTabsSession;
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        // Warms the browser process once for each connection; 0 passes no flags.
        mClient.warmup(0L);
        if (mConnectionCallback != null) {
            mConnectionCallback.onCustomTabsConnected();
        }
    }

    @Override
    public void onServiceDisconnected() {
        // mConnection stays set here, so bindCustomTabsService keeps returning early until
        // unbindCustomTabsService runs.
        mClient = null;
        mCustomTabsSession = null;
        if (mConnectionCallback != null) {
            mConnectionCallback.onCustomTabsDisconnected();
        }
    }

    /**
     * Told when the Custom Tabs service connects and disconnects.
     */
    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /**
     * Opens a URI some other way when no Custom Tabs browser is installed.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
