/*
 * Stops each OkHttp request with NoConnectivityException when NetworkUtil reports the device
 * offline; otherwise the request continues down the chain.
 */
package com.solvelio.android.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor(private val mContext: Context) : Interceptor {

    @Throws(NoConnectivityException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!NetworkUtil.isOnline(mContext)) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request().newBuilder().build())
    }
}
