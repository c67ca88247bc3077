package com.cyvazo.sdk.smartlook.util

import android.content.res.Resources

/**
 * The device's screen size in pixels.
 */
object DeviceSettings {

    @JvmStatic
    fun width(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    @JvmStatic
    fun height(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()
}
