/*
 * Builds the JSON body for a check call from the API key, the optional ids and user properties,
 * and adds metadata, a user agent and a fixed source tag.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.MetadataUtil
import org.json.JSONObject

internal data class CheckRequest(
        val apiKey: String,
        val vid: String?,
        val uid: String?,
        val userProps: String?
) : JsonSerializable {
    /**
     * Body properties are left out of equals, so copy() creates a new UserMetadata and reads the
     * user agent again.
     */
    var userMetadata: UserMetadata = UserMetadata()
    var userAgent: String? = MetadataUtil.userAgent()
    val source = "mobile"

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("key", apiKey)
        json.put("vid", vid)
        json.put("uid", uid)
        json.put("user_props", userProps)
        json.put("props", userMetadata.toJson())
        json.put("userAgent", userAgent)
        json.put("source", source)
        return json
    }
}
