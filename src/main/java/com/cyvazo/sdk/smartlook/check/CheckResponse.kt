/*
 * Holds a server reply as data classes that can be read from and written back to an org.json
 * JSONObject, with one nested class per JSON section. CheckResponse.fromJson builds each nested
 * section through that section's companion and sets the inherited ok flag last. toJson writes the
 * same keys, so the output of toJson can be passed back to fromJson. Each nested companion also
 * has a CONSISTENCY_LIST that pairs a key its fromJson reads with a boolean flag.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonName
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONObject

data class CheckResponse(
    val vid: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SDKOptions,
    val consent: Consent
) : BaseResult(), JsonSerializable {

    companion object : JsonDeserializer<CheckResponse> {

        override fun fromJson(json: JSONObject): CheckResponse =
            CheckResponse(
                vid = json.optString("vid", null),
                recording = json.optJSONObject("recording")?.let {
                    RecordingSettings.fromJson(it)
                },
                analytics = json.optJSONObject("analytics")?.let {
                    AnalyticsSettings.fromJson(it)
                },
                options = SDKOptions.fromJson(json.getJSONObject("options")),
                consent = Consent.fromJson(json.getJSONObject("consent"))
            ).apply {
                // ok belongs to BaseResult and is not a constructor parameter, so it is set after
                // construction. A missing "ok" key reads as false.
                ok = json.optBoolean("ok", false)
            }
    }

    /**
     * If the reply had no "analytics" object, analytics is null and this is false. If the object
     * exists with "ok": true, this is true.
     */
    val isAnalyticsAllowed: Boolean
        get() = analytics?.ok ?: false

    val isRecordingAllowed: Boolean
        get() = recording?.ok ?: false

    /**
     * JSONObject.put with a null value removes the key. A null vid, recording or analytics is
     * therefore left out of the output, and fromJson reads it back as null.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("ok", ok)
        put("vid", vid)
        put("recording", recording?.toJson())
        put("analytics", analytics?.toJson())
        put("options", options.toJson())
        put("consent", consent.toJson())
    }

    data class RecordingSettings(
        val ok: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonSerializable {

        companion object : JsonDeserializer<RecordingSettings> {

            val CONSISTENCY_LIST: List<JsonName> = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false),
                JsonName("sensitive", true)
            )

            /**
             * ok and writerHost are required and throw if missing. optBoolean("sensitive") returns
             * false for a missing key, so sensitive is never null after parsing.
             */
            override fun fromJson(json: JSONObject): RecordingSettings =
                RecordingSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost"),
                    sensitive = json.optBoolean("sensitive")
                )
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ok", ok)
            put("writerHost", writerHost)
            // A null sensitive is written as false, which matches how fromJson reads a missing
            // key.
            put("sensitive", sensitive ?: false)
        }
    }

    data class AnalyticsSettings(
        val ok: Boolean,
        val writerHost: String
    ) : JsonSerializable {

        companion object : JsonDeserializer<AnalyticsSettings> {

            val CONSISTENCY_LIST: List<JsonName> = listOf(
                JsonName("ok", false),
                JsonName("writerHost", false)
            )

            override fun fromJson(json: JSONObject): AnalyticsSettings =
                AnalyticsSettings(
                    ok = json.getBoolean("ok"),
                    writerHost = json.getString("writerHost")
                )
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ok", ok)
            put("writerHost", writerHost)
        }
    }

    data class SDKOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean,
        val recordNetwork: Boolean
    ) : JsonSerializable {

        companion object : JsonDeserializer<SDKOptions> {

            val CONSISTENCY_LIST: List<JsonName> = listOf(
                JsonName("storeGroup", false),
                JsonName("mobileFramerate", false),
                JsonName("mobileBitrate", false),
                JsonName("mobileTargetHeight", false),
                JsonName("maxRecordDuration", false),
                JsonName("mobileData", false),
                JsonName("recordNetwork", false)
            )

            /**
             * getInt and getBoolean throw JSONException when a key is missing or cannot be read as
             * that type. Only recordNetwork has a default, which is false.
             */
            override fun fromJson(json: JSONObject): SDKOptions =
                SDKOptions(
                    storeGroup = json.getString("storeGroup"),
                    mobileFramerate = json.getInt("mobileFramerate"),
                    mobileBitrate = json.getInt("mobileBitrate"),
                    mobileTargetHeight = json.getInt("mobileTargetHeight"),
                    maxRecordDuration = json.getInt("maxRecordDuration"),
                    mobileData = json.getBoolean("mobileData"),
                    recordNetwork = json.optBoolean("recordNetwork", false)
                )
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("storeGroup", storeGroup)
            put("mobileFramerate", mobileFramerate)
            put("mobileBitrate", mobileBitrate)
            put("mobileTargetHeight", mobileTargetHeight)
            put("maxRecordDuration", maxRecordDuration)
            put("mobileData", mobileData)
            put("recordNetwork", recordNetwork)
        }
    }

    /**
     * Every flag defaults to false. fromJson reads each key with optBoolean, so an empty "consent"
     * object gives Consent(false, false, false), and a JSON true value for "api" gives api = true.
     */
    data class Consent(val ip: Boolean = false, val api: Boolean = false, val forms: Boolean = false) :
        JsonSerializable {

        companion object : JsonDeserializer<Consent> {

            val CONSISTENCY_LIST: List<JsonName> = listOf(
                JsonName("ip", true),
                JsonName("api", true),
                JsonName("forms", true)
            )

            override fun fromJson(json: JSONObject): Consent =
                Consent(
                    json.optBoolean("ip", false),
                    json.optBoolean("api", false),
                    json.optBoolean("forms", false)
                )
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ip", ip)
            put("api", api)
            put("forms", forms)
        }
    }
}
