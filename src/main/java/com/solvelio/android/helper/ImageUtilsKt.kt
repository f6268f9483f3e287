/*
 * Downloads an image over HTTP on the calling thread and decodes it into a Bitmap.
 */
@file:JvmName("ImageUtilsKt")

package com.solvelio.android.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun getBitmapFromUrl(srcurl: String): Bitmap? {
    return try {
        val url = URL(srcurl)
        val connection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        val input = connection.inputStream
        BitmapFactory.decodeStream(input)
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
