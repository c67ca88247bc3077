/*
 * Parses a general server reply into optional error and message texts, and sets the inherited ok
 * flag.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import org.json.JSONObject

internal data class GeneralResponse(
        val error: String?,
        val message: String?
) : BaseResult() {

    companion object : JsonDeserializer<GeneralResponse> {
        override fun fromJson(json: JSONObject): GeneralResponse {
            return GeneralResponse(
                    json.optString("error", null),
                    json.optString("message", null)
            ).apply { ok = json.getBoolean("ok") }
        }
    }
}
