package com.solvelio.android.ui.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solvelio.android.R;
import com.solvelio.android.helper.DeeplinkUtil;
import com.solvelio.android.ui.base.BaseActivity;

/**
 * Web page screen titled by the caller. Links in the app scheme (biib://), such as the
 * mobile_redirect_uri that the sign-in and third-party authorization pages return to, are not
 * loaded but opened through DeeplinkUtil.getIntent. When the screen was started with
 * closeOnRedirect, it finishes after handing such a link on, so the flow does not come back to the
 * finished web page.
 */
public class HTMLActivity extends BaseActivity {
    private static final String EXTRA_TITLE = "extra_html_title";
    private static final String EXTRA_URL = "extra_html_url";
    private static final String EXTRA_CLOSE_ON_REDIRECT = "extra_html_close_on_redirect";
    private static final String APP_SCHEME = "biib";

    WebView webView;
    ProgressBar progressBar;
    boolean closeOnRedirect;

    public static Intent newIntent(Context context, String title, String url) {
        return newIntent(context, title, url, false);
    }

    public static Intent newIntent(Context context, String title, String url, boolean closeOnRedirect) {
        Intent intent = new Intent(context, HTMLActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CLOSE_ON_REDIRECT, closeOnRedirect);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);
        closeOnRedirect = getIntent().getBooleanExtra(EXTRA_CLOSE_ON_REDIRECT, false);

        toolbarTitle.setText(title != null ? title : "");
        initBackButton();

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.htmlProgressBar);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        if (url != null && !handleUrl(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Handles the links the web view does not load itself: app-scheme links go through
     * DeeplinkUtil, other non-web links (mail, phone, store) go to whichever app takes them.
     *
     * @return true when the link was handled here, false when the web view should load it.
     */
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if (APP_SCHEME.equalsIgnoreCase(scheme)) {
            // Only the page this screen was opened for may sign in, through the
            // mobile_redirect_uri that the app gave it; any other page's link signs nobody in.
            String redirect = Uri.parse(getIntent().getStringExtra(EXTRA_URL)).getQueryParameter("mobile_redirect_uri");
            startActivity(DeeplinkUtil.getIntent(this, url, redirect != null && url.startsWith(redirect)));
            if (closeOnRedirect) {
                finish();
            }
            return true;
        }

        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No app takes this link; the page stays as it is.
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
