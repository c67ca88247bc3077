package com.cyvazo.sdk.smartlook.util

import android.util.Log

/**
 * The SDK's log: each line goes to logcat with its priority (-1 and other unknown values as debug).
 */
object Logger {

    @JvmStatic
    fun log(priority: Int, tag: String, message: String) {
        // Priorities outside Log.VERBOSE..Log.ASSERT (2..7), such as -1, are logged as DEBUG.
        Log.println(if (priority in Log.VERBOSE..Log.ASSERT) priority else Log.DEBUG, tag, message)
    }

    @JvmStatic
    fun d(priority: Int, tag: String, message: String) = log(priority, tag, message)

    @JvmStatic
    fun debug(priority: Int, tag: String, message: String) = log(priority, tag, message)

    /**
     * Always logs at INFO whatever priority says, just as logWarning always logs at WARN.
     */
    @JvmStatic
    fun logInfo(priority: Int, tag: String, message: String) = log(Log.INFO, tag, message)

    @JvmStatic
    fun logWarning(priority: Int, tag: String, message: String) = log(Log.WARN, tag, message)
}
