/*
 * Receives the Custom Tabs connection events forwarded by ServiceConnection, including the
 * connected client.
 */
package com.solvelio.android.helper;

import androidx.browser.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
