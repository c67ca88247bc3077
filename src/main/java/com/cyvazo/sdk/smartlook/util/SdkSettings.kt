package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.content.SharedPreferences
import com.cyvazo.sdk.smartlook.Config
import com.cyvazo.sdk.smartlook.analytics.capture2.Size
import com.cyvazo.sdk.smartlook.check.CheckResponse
import com.cyvazo.sdk.smartlook.check.InitResponse
import org.json.JSONObject

/**
 * The SDK's stored settings, kept in the app's shared preferences so they outlast a run.
 *
 * The handshake reads them under these names: the api key is the app's project key (sent as
 * "key"); the project key is the visitor id the server gave in check (sent as "vid"); the visitor
 * id is the app's id of its user (sent as "uid"); the user identifier is the user's properties as
 * JSON (sent as "user_props" and as identify's "props").
 */
object SdkSettings {

    /**
     * Looked up on every access and needs Config.context; until that is set, any read or write
     * throws.
     */
    private val preferences: SharedPreferences
        get() = Config.context!!.getSharedPreferences("analytics_sdk", Context.MODE_PRIVATE)

    /**
     * A missing key gives null, so it is kept apart from a stored 0.
     */
    private fun getLong(key: String): Long? = if (preferences.contains(key)) preferences.getLong(key, 0) else null

    /**
     * apply() writes to disk in the background, but reads in this process see the new value at
     * once.
     */
    private fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    private fun remove(key: String) = preferences.edit().remove(key).apply()

    private fun getString(key: String): String? = preferences.getString(key, null)

    private fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    // --- project and user

    @JvmStatic
    fun getApiKey(): String? = getString("apiKey")

    @JvmStatic
    fun setApiKey(apiKey: String) = putString("apiKey", apiKey)

    /**
     * Read from the stored check answer, not from a key of its own, so it is null until check has
     * been stored.
     */
    @JvmStatic
    fun getProjectKey(): String? = getCheckResponse()?.vid

    @JvmStatic
    fun getVisitorId(): String? = getString("userId")

    /** A new user id is identified again with the next handshake. */
    @JvmStatic
    fun setVisitorId(userId: String) {
        putString("userId", userId)
        // Only userIdentified is reset here; userPropertiesSent keeps its value.
        setUserIdentified(false)
    }

    @JvmStatic
    fun getUserIdentifier(): String? = getUserProperties()

    /**
     * Both flags must be set, as IdentifyCallback does on success. A new visitor id or new user
     * properties clears one of them.
     */
    @JvmStatic
    fun hasCookies(): Boolean = preferences.getBoolean("userIdentified", false) && preferences.getBoolean("userPropertiesSent", false)

    @JvmStatic
    fun setUserIdentified(identified: Boolean) = preferences.edit().putBoolean("userIdentified", identified).apply()

    @JvmStatic
    fun setUserPropertiesSent(sent: Boolean) = preferences.edit().putBoolean("userPropertiesSent", sent).apply()

    // --- properties

    @JvmStatic
    fun getSessionProperties(): String? = getString("sessionProperties")

    @JvmStatic
    fun setSessionProperties(properties: String?) {
        putString("sessionProperties", properties)
        // Any change to the session properties marks the session for an update.
        setSessionUpdateNeeded(true)
    }

    @JvmStatic
    fun getUserProperties(): String? = getString("userProperties")

    @JvmStatic
    fun setUserProperties(properties: String?) {
        putString("userProperties", properties)
        // Clearing this flag makes hasCookies false until an identify succeeds again.
        setUserPropertiesSent(false)
        setSessionUpdateNeeded(true)
    }

    /**
     * Removes only the stored properties; the sent and update flags keep their values.
     */
    @JvmStatic
    fun clearProperties() = preferences.edit().remove("sessionProperties").remove("userProperties").apply()

    /**
     * Reads the flag that setSessionUpdateNeeded writes, and is false if it was never set.
     */
    @JvmStatic
    fun isSessionSyncEnabled(): Boolean = preferences.getBoolean("sessionUpdateNeeded", false)

    @JvmStatic
    fun setSessionUpdateNeeded(needed: Boolean) = preferences.edit().putBoolean("sessionUpdateNeeded", needed).apply()

    // --- server answers

    @JvmStatic
    fun storeCheckResponse(response: CheckResponse) = putString("checkResponse", response.toJson().toString())

    /**
     * A stored answer that is not valid JSON throws JSONException here instead of giving null.
     */
    private fun getCheckResponse(): CheckResponse? = getString("checkResponse")?.let { CheckResponse.fromJson(JSONObject(it)) }

    @JvmStatic
    fun getStoredSession(): CheckResponse? = getCheckResponse()

    @JvmStatic
    fun getConsent(): CheckResponse.Consent? = getCheckResponse()?.consent

    @JvmStatic
    fun getSdkOptions(): CheckResponse.SDKOptions? = getString("sdkOptions")?.let { CheckResponse.SDKOptions.fromJson(JSONObject(it)) }

    @JvmStatic
    fun setSdkOptions(options: CheckResponse.SDKOptions) = putString("sdkOptions", options.toJson().toString())

    @JvmStatic
    fun getRecordingSettings(): CheckResponse.RecordingSettings? = getCheckResponse()?.recording

    /** Frames a second of the recording, as the server's options say (2 without them). */
    @JvmStatic
    fun getFrameRate(): Int = getSdkOptions()?.mobileFramerate ?: 2

    /** How frames are drawn: native, blueprint, icon_blueprint or wireframe. */
    @JvmStatic
    fun getRenderingMode(): String = getString("renderingMode") ?: "native"

    @JvmStatic
    fun setRenderingMode(mode: String) = putString("renderingMode", mode)

    @JvmStatic
    fun isCrashlyticsEnabled(): Boolean = preferences.getBoolean("crashlyticsEnabled", false)

    /**
     * Reads the keys width and height; if either is missing, JSONException is thrown.
     */
    @JvmStatic
    fun getVideoSize(): Size? = getString("videoSize")?.let { JSONObject(it) }?.let { Size(it.getInt("width"), it.getInt("height")) }

    @JvmStatic
    fun setVideoSize(size: Size) = putString("videoSize", size.toJson().toString())

    @JvmStatic
    fun getInitResponse(): InitResponse? = getString("initResponse")?.let { InitResponse.fromJson(JSONObject(it)) }

    @JvmStatic
    fun setInitResponse(response: InitResponse) = putString("initResponse", response.toJson().toString())

    // --- session time

    @JvmStatic
    fun getStartTime(): Long? = getLong("startTime")

    @JvmStatic
    fun setStartTime(time: Long) = putLong("startTime", time)

    @JvmStatic
    fun getForegroundStartTime(): Long? = getLong("foregroundStartTime")

    @JvmStatic
    fun setForegroundStartTime(time: Long) = putLong("foregroundStartTime", time)

    /**
     * The key is removed rather than set to 0, so getForegroundStartTime gives null afterwards.
     */
    @JvmStatic
    fun clearForegroundStartTime() = remove("foregroundStartTime")

    @JvmStatic
    fun getAccumulatedDuration(): Long? = getLong("accumulatedDuration")

    @JvmStatic
    fun setAccumulatedDuration(duration: Long) = putLong("accumulatedDuration", duration)

    /**
     * The key is removed, so getAccumulatedDuration gives null rather than 0.
     */
    @JvmStatic
    fun clearAccumulatedDuration() = remove("accumulatedDuration")
}
