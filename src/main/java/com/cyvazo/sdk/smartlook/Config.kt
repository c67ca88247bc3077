package com.cyvazo.sdk.smartlook

import android.content.Context
import com.cyvazo.sdk.smartlook.util.FileStorage
import java.io.File

/**
 * The application context the SDK keeps its settings and files in; the app sets it when it starts
 * the SDK.
 */
object Config {

    /** How masked views are drawn in the blueprint and wireframe frames, in pixels and colours. */
    @JvmStatic
    val viewFillColor: Int = 0xFF3F51B5.toInt()
    @JvmStatic
    val viewStrokeColor: Int = 0xFFFFFFFF.toInt()
    @JvmStatic
    val viewStrokeWidth: Float = 2f
    @JvmStatic
    val viewShadowRadius: Float = 6f
    @JvmStatic
    val strokeWidth: Float = 2f
    @JvmStatic
    val iconSize: Float = 48f
    @JvmStatic
    val padding: Float = 48f

    /** Limits of a recording's length in ms; the server's maxRecordDuration outside them gives the default. */
    @JvmStatic
    val minRecordDuration: Long = 1_000L
    @JvmStatic
    val maxRecordDuration: Long = 600_000L
    @JvmStatic
    val defaultRecordDuration: Long = 300_000L

    /** A screen change this soon (ms) after a recording started stays in that recording. */
    @JvmStatic
    val recordingTimeout: Long = 1_000L

    @JvmStatic
    var context: Context? = null
        set(value) {
            field = value
            FileStorage.cacheDirPath = File(value!!.cacheDir, "analytics_sessions").path
        }
}
