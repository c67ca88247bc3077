package com.cyvazo.sdk.smartlook.util

import android.os.Build

/**
 * What the SDK says about itself and the device in its requests.
 */
object MetadataUtil {

    const val SDK_VERSION = "1.0"

    @JvmStatic
    fun sdkVersion(): String = SDK_VERSION

    /**
     * Has the form "Android/RELEASE (MANUFACTURER MODEL; API SDK_INT) sdk/1.0".
     */
    @JvmStatic
    fun userAgent(): String =
        "Android/${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL}; API ${Build.VERSION.SDK_INT}) sdk/$SDK_VERSION"
}
