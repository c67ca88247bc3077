package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.cyvazo.sdk.smartlook.Config

/**
 * Whether the device is on Wi-Fi now.
 */
object NetworkUtils {

    @JvmStatic
    fun isWifiConnected(): Boolean {
        // Gives false without the SDK's context, a connectivity manager or an active network.
        // activeNetwork needs API 23 or later.
        val manager = Config.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
