/*
 * Holds the server's answer to init: a session id, a rid and a play URL, any of which may be
 * missing, plus the inherited ok flag. fromJson and toJson use the same key names, so a response
 * can be saved as JSON and read back.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonName
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import org.json.JSONObject

data class InitResponse(
        var sid: String?, var rid: String?,
        var playUrl: String?
) : BaseResult(), JsonSerializable {

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("ok", ok)
        json.put("sid", sid)
        json.put("rid", rid)
        json.put("playUrl", playUrl)
        return json
    }

    companion object : JsonDeserializer<InitResponse> {

        /**
         * Lists the same four keys that toJson writes and fromJson reads.
         */
        val CONSISTENCY_LIST: List<JsonName> = listOf(
                JsonName("ok", true),
                JsonName("sid", true),
                JsonName("rid", true),
                JsonName("playUrl", true)
        )

        override fun fromJson(json: JSONObject): InitResponse {
            return InitResponse(
                    json.optString("sid", null),
                    json.optString("rid", null),
                    json.optString("playUrl", null)
            ).apply {
                // A missing "ok" counts as false. GeneralResponse throws in that case instead.
                ok = json.optBoolean("ok", false)
            }
        }

    }
}
