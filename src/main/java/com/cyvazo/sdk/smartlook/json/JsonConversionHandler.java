package com.cyvazo.sdk.smartlook.json;

import org.json.JSONArray;

import java.util.List;

/**
 * Writes a model, or a list of models, as JSON text.
 */
public final class JsonConversionHandler {

    public final String toJson(Object value) {
        // Every list item must implement JsonSerializable, or the cast throws. An empty list gives
        // "[]".
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(((JsonSerializable) item).toJson());
            }
            return array.toString();
        }
        return ((JsonSerializable) value).toJson().toString();
    }
}
