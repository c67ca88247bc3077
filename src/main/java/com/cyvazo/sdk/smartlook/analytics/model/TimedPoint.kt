/*
 * A mutable screen point stamped with a time and serialized under the keys x, y and time.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.JsonUtils
import org.json.JSONObject

data class TimedPoint(var x: Int, var y: Int, var time: Long) : JsonSerializable {

    /**
     * Stamps the point with the current wall-clock time in milliseconds.
     */
    constructor(x: Int, y: Int) : this(x, y, System.currentTimeMillis())

    override fun toJson(): JSONObject = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("time", time)
    }

    /**
     * Falls back to "undefined" when JsonUtils returns null.
     */
    override fun toString(): String = JsonUtils.toJsonString(toJson()) ?: "undefined"
}
