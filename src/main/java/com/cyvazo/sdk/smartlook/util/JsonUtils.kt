package com.cyvazo.sdk.smartlook.util

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON helpers for events and their properties. In a merge, a key already taken stays unless
 * overwrite is set, in which case the later object wins.
 */
object JsonUtils {

    @JvmStatic
    fun toJsonArray(list: List<String>?): JSONArray = JSONArray().apply { list?.forEach { put(it) } }

    @JvmStatic
    fun bundleToJson(bundle: Bundle?): JSONObject? {
        bundle ?: return null
        val json = JSONObject()
        for (key in bundle.keySet()) {
            // A value that wrap cannot convert comes back null, and putting null drops the key.
            json.put(key, JSONObject.wrap(bundle.get(key)))
        }
        return json
    }

    @JvmStatic
    fun mergeJsons(jsons: List<JSONObject?>, overwrite: Boolean): JSONObject? {
        // Null entries are skipped. An empty or all-null list gives null, not an empty object.
        var result: JSONObject? = null
        for (json in jsons) {
            if (json != null) {
                result = merge(result, json, overwrite)
            }
        }
        return result
    }

    @JvmStatic
    fun merge(base: JSONObject?, update: JSONObject, overwrite: Boolean): JSONObject {
        // base is copied through its text, so the result shares no nested objects with it. Values
        // from update are put as they are.
        val result = if (base == null) JSONObject() else copy(base)
        for (key in update.keys()) {
            if (overwrite || !result.has(key)) {
                result.put(key, update.get(key))
            }
        }
        return result
    }

    @JvmStatic
    fun copy(json: JSONObject): JSONObject = JSONObject(json.toString())

    @JvmStatic
    fun toJsonString(json: JSONObject?): String? = json?.toString()
}
