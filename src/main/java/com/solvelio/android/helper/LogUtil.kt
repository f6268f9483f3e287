/*
 * Appends timestamped debug lines to a log file under the app's external files directory and
 * manages that file. d checks shouldLog and passes the formatted line to writeToFile. startLogging
 * has to run first, because it creates the directory the file is opened in. retrieveLogs and
 * deleteLog read or remove that directory after checking the external storage state.
 */
package com.solvelio.android.helper

import android.content.Context
import android.os.Environment
import com.solvelio.android.model.SessionManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import timber.log.Timber

object LogUtil {

    /**
     * Returns false for any email, null included, so d never reaches writeToFile.
     */
    @JvmStatic
    fun shouldLog(email: String?): Boolean {
        return false
    }

    @JvmStatic
    fun d(context: Context, className: String, methodName: String, message: String) {
        // Reloads the stored session on every call; a missing session, data or attributes leaves
        // email null.
        SessionManager.getSharedInstance().loadCurrentSession(context)
        val email = SessionManager.getSharedInstance().currentSession?.data?.attributes?.email

        if (shouldLog(email)) {
            val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
            val currentDate = sdf.format(Date())
            // Lines look like [dd-MM-yyyy HH:mm:ss] ClassName|methodName: message, with the date
            // formatted in the device locale.
            writeToFile("[$currentDate] $className|$methodName: $message", context)
        }

    }

    @JvmStatic
    fun writeToFile(data: String, context: Context) {
        val lineSeparator: String? = System.getProperty("line.separator")
        try {
            // If startLogging has not created the directory, opening the stream throws
            // FileNotFoundException, which the IOException catch logs instead of rethrowing.
            // Append mode keeps earlier lines.
            val logFile = File(logsDirectoryPath(context), "gfit_log.txt")
            val fOut = FileOutputStream(logFile, true)
            val myOutWriter =
                OutputStreamWriter(fOut, "UTF-8")
            myOutWriter.append(data)
            myOutWriter.append(lineSeparator)

            myOutWriter.flush()
            myOutWriter.close()
            fOut.flush()
            fOut.close()
        } catch (e: IOException) {
            Timber.e("File write failed: $e")
        }
    }

    @JvmStatic
    fun logsDirectoryPath(context: Context): String {
        return "${context.getExternalFilesDir(null)}/log"
    }

    // Checks if a volume containing external storage is available
    // for read and write.
    @JvmStatic
    fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    // Checks if a volume containing external storage is available to at least read.
    @JvmStatic
    fun isExternalStorageReadable(): Boolean {
        return Environment.getExternalStorageState() in
                setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)
    }

    @JvmStatic
    fun startLogging(context: Context) {
        if (isExternalStorageWritable()) {
            val file = File(logsDirectoryPath(context))
            val logFile = File(file, "gfit_log.txt")
            if (!file.exists()) {
                file.mkdir()
            }
            // createNewFile leaves an existing log as it is, so lines build up across sessions
            // until deleteLog runs.
            logFile.createNewFile()
        }

    }

    @JvmStatic
    fun retrieveLogs(context: Context): ArrayList<File> {
        val logFileList = ArrayList<File>()
        if (isExternalStorageReadable()) {
            val fileDir = File(logsDirectoryPath(context))
            // listFiles gives null when the directory is missing, which leaves the list empty.
            // Every file in the directory is returned, not only the log.
            fileDir.listFiles()?.let { logFileList.addAll(it) }
        }

        return logFileList
    }

    @JvmStatic
    fun deleteLog(context: Context) {
        if (isExternalStorageWritable()) {
            val file = File(logsDirectoryPath(context))
            val logFile = File(file, "gfit_log.txt")
            // The file is deleted first because File.delete removes a directory only once it is
            // empty.
            logFile.delete()
            file.delete()
        }
    }

}
