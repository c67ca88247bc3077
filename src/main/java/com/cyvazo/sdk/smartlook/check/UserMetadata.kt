package com.cyvazo.sdk.smartlook.check

import android.os.Build
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.DeviceSettings
import com.cyvazo.sdk.smartlook.util.MetadataUtil
import org.json.JSONObject
import java.util.Locale

/**
 * What check says about the device: its maker, model, system, screen and language.
 */
class UserMetadata : JsonSerializable {

    /**
     * Built anew on each call, so screen size and language are read at that moment. Width and
     * height are whole pixels.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("deviceManufacturer", Build.MANUFACTURER)
        put("deviceModel", Build.MODEL)
        put("osVersion", Build.VERSION.RELEASE)
        put("sdkVersion", MetadataUtil.sdkVersion())
        put("screenWidth", DeviceSettings.width().toInt())
        put("screenHeight", DeviceSettings.height().toInt())
        put("language", Locale.getDefault().toLanguageTag())
    }
}
