/*
 * No-op version: init does nothing and configureInterceptor returns the given builder unchanged.
 */
package com.solvelio.android.network;

import android.content.Context;

import okhttp3.OkHttpClient;

public class StethoHelperImpl implements StethoHelper {

    @Override
    public void init(Context context) {

    }

    @Override
    public OkHttpClient.Builder configureInterceptor(OkHttpClient.Builder okHttpBuilder) {
        return okHttpBuilder;
    }
}
