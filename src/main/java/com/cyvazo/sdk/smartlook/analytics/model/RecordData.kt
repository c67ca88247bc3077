/*
 * Holds one recording's order number with its start and close times as formatted strings. It can
 * be built directly or from a record JSON object's session_start and session_duration longs, and
 * is written back out under the keys index, timeStart and timeClose.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.TimeFormatter
import org.json.JSONObject

internal data class RecordData(
    val index: Int,
    val timeStart: String,
    val timeClose: String
) : JsonSerializable {

    /**
     * recordingOrder must parse as an Int, or toInt throws NumberFormatException; timeClose is
     * formatted from the session duration value itself.
     */
    constructor(recordingOrder: String, sessionStartTime: Long, sessionDuration: Long): this(
        recordingOrder.toInt(),
        TimeFormatter.formatTime(sessionStartTime),
        TimeFormatter.formatTime(sessionDuration)
    )

    override fun toJson(): JSONObject =
        JSONObject().apply {
            put("index", index)
            put("timeStart", timeStart)
            put("timeClose", timeClose)
        }

    override fun toString() = "RecordData(index=$index, timeStart=$timeStart, timeClose=$timeClose)"

    companion object {
        /**
         * getLong throws JSONException if either key is missing or not numeric, so an incomplete
         * record yields no RecordData.
         */
        fun fromRecordJSON(recordingOrder: String, json: JSONObject): RecordData =
            RecordData(
                recordingOrder,
                json.getLong("session_start"),
                json.getLong("session_duration")
            )
    }
}
