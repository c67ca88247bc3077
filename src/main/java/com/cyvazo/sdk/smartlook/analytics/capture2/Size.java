/*
 * Holds a mutable integer width and height pair and converts it to and from org.json objects under
 * the keys "width" and "height". The static Companion parses a Size from a string or a JSONObject,
 * and the JSONObject overload reads both keys as ints. toJson writes the same two keys, so its
 * output parses back to an equal Size. Checked JSON exceptions in both directions are passed on
 * unchecked through the private rethrow helpers.
 */
package com.cyvazo.sdk.smartlook.analytics.capture2;

import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonName;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

import org.json.JSONObject;

public final class Size implements JsonSerializable {

    public static final Companion Companion = new Companion(null);
    /**
     * Lists the two JSON keys that toJson writes and the JSONObject parser reads; keep it in step
     * with both when a field is added.
     */
    public static final List<JsonName> fields = CollectionsKt.listOf(new JsonName[] { new JsonName("width", false), new JsonName("height", false) });
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static final List getFields() {
        return fields;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public final boolean equals(Object other) {
        // Two sizes are equal only when both width and height match; null or any other type gives
        // false.
        if (other != null && other instanceof Size) {
            Size otherObject = (Size) other;
            if (otherObject.width == width && otherObject.height == height) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Swapped dimensions usually hash differently: 3x4 gives 3*31+4 = 97, while 4x3 gives 127.
        // Because both fields have setters, changing them changes the hash, so a Size must not be
        // mutated while it is a key in a hash-based collection.
        return width * 31 + height;
    }

    @Override
    public final JSONObject toJson() {
        // JSONObject.put declares JSONException, which rethrow passes on unchanged instead of
        // wrapping it.
        try {
            JSONObject json = new JSONObject();
            json.put("width", width);
            json.put("height", height);
            return json;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void setWidth(int value) {
        this.width = value;
    }

    public final void setHeight(int value) {
        this.height = value;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T has no effect at runtime, so the original exception object is thrown as is
        // and the declared RuntimeException is never returned.
        throw (T) thrown;
    }

    public static final class Companion implements JsonDeserializer {

        public Companion() {}

        /**
         * Hands string input to the shared JsonDeserializer helper, passing this Companion as the
         * deserializer.
         */
        public final Size parse(String jsonString) {
            return (Size) JsonDeserializer.JsonDeserializerHelper.fromNullableJson(this, jsonString);
        }

        @Override
        public final Object fromJson(String jsonString) {
            return parse(jsonString);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final List<JsonName> getFields() {
            return Size.getFields();
        }

        @Override
        public final Object fromJson(JSONObject jsonObject) {
            return parse(jsonObject);
        }

        public final Size parse(JSONObject jsonObject) {
            try {
                // A null object is rejected through Intrinsics before any key is read.
                if (jsonObject == null) {
                    Intrinsics.checkNotNullParameter(null, "json");
                    throw null;
                }
                // getInt throws JSONException when a key is missing or its value cannot be
                // converted to an int, so a partial object never yields a Size; that exception
                // leaves unchecked through rethrow.
                return new Size(jsonObject.getInt("width"), jsonObject.getInt("height"));
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        // Rethrows checked exceptions without declaring them.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
