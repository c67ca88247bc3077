/*
 * Builds the JSON body of an update call for a visitor and session, with an optional referer and
 * its source.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONObject

internal data class UpdateRequest(
        var vid: String,
        var sid: String,
        var refererValue: String?,
        var refererSource: String?
) : JsonSerializable {
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("vid", vid)
        json.put("sid", sid)
        // These keys are snake_case, while InitRequest uses camelCase keys.
        json.put("referer", refererValue)
        json.put("referer_source", refererSource)
        return json
    }
}
