package com.cyvazo.sdk.smartlook

import android.content.Context
import com.cyvazo.sdk.smartlook.util.FileStorage
import java.io.File

/**
 * The application context the SDK keeps its settings and files in; the app sets it when it starts
 * the SDK.
 */
object Config {

    @JvmStatic
    var context: Context? = null
        set(value) {
            field = value
            FileStorage.cacheDirPath = File(value!!.cacheDir, "analytics_sessions").path
        }
}
