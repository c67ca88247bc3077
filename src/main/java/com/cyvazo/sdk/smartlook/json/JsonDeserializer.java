/*
 * Turns JSON into objects of type T; implementers supply the JSONObject overload and inherit a
 * String overload that parses the text first.
 */
package com.cyvazo.sdk.smartlook.json;

import org.json.JSONObject;

public interface JsonDeserializer<T> {

    /**
     * Returns null for null input; malformed text makes the JSONObject constructor throw, and that
     * exception reaches the caller unchanged.
     */
    default T fromJson(final String json) {
        return JsonDeserializerHelper.fromNullableJson(this, json);
    }

    T fromJson(final JSONObject json);

    public static final class JsonDeserializerHelper {

        public static <T> T fromNullableJson(JsonDeserializer<T> deserializer, final String stringJson) {
            try {
                if (stringJson == null) {
                    return null;
                }
                return deserializer.fromJson(new JSONObject(stringJson));
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        // Rethrows any exception, checked ones included, without wrapping it
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
            // The cast is erased at runtime, so it never fails; declaring RuntimeException as the
            // return type lets the caller write throw rethrow(e).
            throw (E) thrown;
        }
    }
}
