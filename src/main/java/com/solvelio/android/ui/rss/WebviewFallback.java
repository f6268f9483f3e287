/*
 * Opens a URI by starting RssEntryActivity, passing the URI's string form under the extra key
 * "extra_rss_url".
 */
package com.solvelio.android.ui.rss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, RssEntryActivity.class);
        intent.putExtra("extra_rss_url", uri.toString());
        activity.startActivity(intent);
    }
}
