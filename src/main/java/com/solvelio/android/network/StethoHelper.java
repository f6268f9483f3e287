/*
 * Hook that sets up with a context and decorates an OkHttp builder.
 */
package com.solvelio.android.network;

import android.content.Context;

import okhttp3.OkHttpClient;

public interface StethoHelper {

    void init(Context context);

    OkHttpClient.Builder configureInterceptor(OkHttpClient.Builder okHttpBuilder);
}
