package com.cyvazo.sdk.smartlook.util

import android.util.Log
import java.io.File

/**
 * Logs the SDK's errors and the files it works on.
 */
object ErrorLogger {

    @JvmStatic
    fun logError(priority: Int, tag: String, e: Exception) {
        Log.e(tag, e.toString(), e)
    }

    @JvmStatic
    fun logFiles(priority: Int, tag: String, files: List<File>, format: String) {
        Logger.log(priority, tag, String.format(format, files.joinToString { it.path }))
    }
}
