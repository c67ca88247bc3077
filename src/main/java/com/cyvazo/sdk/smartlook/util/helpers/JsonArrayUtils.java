/*
 * Converts between org.json arrays and Java lists: JSONArray entries are read as JSONObjects or
 * strings in index order, JsonSerializable items are written into a new JSONArray through their
 * toJson, and an optional long field is read as null when its key is absent.
 */
package com.cyvazo.sdk.smartlook.util.helpers;

import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import kotlin.ranges.RangesKt;

import kotlin.collections.IntIterator;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonArrayUtils {
    public static final List<JSONObject> toJsonObjectList(JSONArray array) {
        if (array == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        Iterable indices = RangesKt.until(0, array.length());
        Collection arrayList = new ArrayList();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            // optJSONObject gives null for entries that are not objects, so those indices are
            // dropped and the list can be shorter than the array.
            JSONObject jsonObject = array.optJSONObject(((IntIterator) it).nextInt());
            if (jsonObject != null) {
                arrayList.add(jsonObject);
            }
        }
        return (List) arrayList;
    }

    public static final List<String> toStringList(JSONArray array) {
        if (array == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        Iterable indices = RangesKt.until(0, array.length());
        Collection arrayList = new ArrayList();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            // optString turns numbers and booleans into their text form instead of skipping them.
            String value = array.optString(((IntIterator) it).nextInt());
            if (value != null) {
                arrayList.add(value);
            }
        }
        return (List) arrayList;
    }

    public static final <T extends JsonSerializable> JSONArray toJsonArray(List<? extends T> list) {
        if (list == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        JSONArray result = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // A null element fails here with a NullPointerException; each toJson result is
            // appended in list order.
            result.put(((JsonSerializable) it.next()).toJson());
        }
        return result;
    }

    public static final Long optLongOrNull(JSONObject object, String name) {
        if (object == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        if (name == null) {
            Intrinsics.checkNotNullParameter(null, "name");
            throw null;
        }
        // has tells an absent key from a present one; a present value that cannot be read as a
        // number still comes back as 0, not null.
        if (object.has(name)) {
            return Long.valueOf(object.optLong(name));
        }
        return null;
    }
}
