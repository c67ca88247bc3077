/*
 * Builds the JSON body for an init call. It pairs the API key, the visitor id and an optional
 * writer host with the SDK version, the user agent and the device size.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.DeviceSettings
import com.cyvazo.sdk.smartlook.util.MetadataUtil
import org.json.JSONObject

internal data class InitRequest(
        private val apiKey: String,
        private val vid: String,
        private val writerHost: String?
) : JsonSerializable {

    /**
     * These values are read once, when the request is constructed, and not each time toJson runs.
     * As body properties, equals ignores them.
     */
    private val source = "mobile"
    private val version: String? = MetadataUtil.sdkVersion()
    private val userAgent: String = MetadataUtil.userAgent()
    private val deviceWidth: Int = DeviceSettings.width().toInt()
    private val deviceHeight: Int = DeviceSettings.height().toInt()

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("key", apiKey)
        json.put("vid", vid)
        // A null writer host or version removes the key from the JSON instead of writing JSON
        // null.
        json.put("writerHost", writerHost)
        json.put("source", source)
        json.put("version", version)
        json.put("userAgent", userAgent)
        json.put("deviceWidth", deviceWidth)
        json.put("deviceHeight", deviceHeight)
        return json
    }

}
