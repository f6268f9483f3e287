/*
 * Being an IOException, it travels through OkHttp's normal failure paths with a fixed message.
 */
package com.solvelio.android.network

import java.io.IOException

class NoConnectivityException : IOException() {
    override val message: String?
        get() = "No connectivity exception"
}
