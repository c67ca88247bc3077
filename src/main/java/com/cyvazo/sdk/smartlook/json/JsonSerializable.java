/*
 * Contract for types that can render themselves as an org.json JSONObject.
 */
package com.cyvazo.sdk.smartlook.json;

import org.json.JSONObject;

public interface JsonSerializable {

    JSONObject toJson();
}
