package com.cyvazo.sdk.smartlook.util

/**
 * Writes a time in milliseconds as seconds with three decimals, e.g. 4200 as "4.200".
 */
object TimeFormatter {

    /**
     * Locale.US keeps "." as the separator on every device, e.g. 1234567 gives "1234.567".
     */
    @JvmStatic
    fun formatTime(millis: Long): String = String.format(java.util.Locale.US, "%.3f", millis / 1000.0)
}
