package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.WindowManager
import com.cyvazo.sdk.smartlook.Config

/**
 * The device's screen size in pixels, its orientation and its display's rotation.
 */
object DeviceSettings {

    /**
     * These are the system resources' metrics, so they need no SDK context.
     */
    @JvmStatic
    fun width(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    @JvmStatic
    fun height(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()

    /**
     * The same as height(), but in whole pixels.
     */
    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /** The screen's shorter side. */
    @JvmStatic
    fun getScreenSize(): Float = minOf(width(), height())

    /** 0 in portrait, 1 in landscape (Orientation's simple values); null when unknown. */
    @JvmStatic
    fun getOrientation(): Int? = when (Config.context?.resources?.configuration?.orientation) {
        // ORIENTATION_UNDEFINED and any other value map to null.
        Configuration.ORIENTATION_PORTRAIT -> 0
        Configuration.ORIENTATION_LANDSCAPE -> 1
        else -> null
    }

    /** The display's Surface.ROTATION_* value; null without the SDK's context. */
    @JvmStatic
    fun getDisplayRotation(): Int? =
        (Config.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.defaultDisplay?.rotation
}
