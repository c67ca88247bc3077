package com.cyvazo.sdk.smartlook.util

import android.util.Log
import com.cyvazo.sdk.smartlook.analytics.capture2.Size
import com.cyvazo.sdk.smartlook.analytics.interaction.model.SelectorEvent
import com.cyvazo.sdk.smartlook.analytics.model.TouchEvent
import com.cyvazo.sdk.smartlook.analytics.model.ViewFrame
import java.io.File

/**
 * Logs the SDK's errors and the files it works on.
 */
object ErrorLogger {

    @JvmStatic
    fun logError(priority: Int, tag: String, e: Exception) {
        // Always logs at error level, with the stack trace, whatever priority is passed.
        Log.e(tag, e.toString(), e)
    }

    fun describe(frame: ViewFrame): String = frame.toString()

    fun describe(touch: TouchEvent): String = touch.toJson().toString()

    fun formatEvent(type: String, event: SelectorEvent?): String = "$type: ${event?.toJson()}"

    fun formatSize(size: Size): String = "${size.width}x${size.height}"

    @JvmStatic
    fun logFiles(priority: Int, tag: String, files: List<File>, format: String) {
        // format must hold one %s, which receives the paths joined with ", ". An empty list gives
        // an empty string there.
        Logger.log(priority, tag, String.format(format, files.joinToString { it.path }))
    }
}
