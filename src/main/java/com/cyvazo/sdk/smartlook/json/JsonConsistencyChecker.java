/*
 * Checks whether a JSON object string matches a list of allowed JsonName entries: every
 * non-nullable name must be present, and no other keys may appear.
 */
package com.cyvazo.sdk.smartlook.json;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import com.cyvazo.sdk.smartlook.util.helpers.JsonArrayUtils;

import org.json.JSONObject;

public final class JsonConsistencyChecker {

    public static final JsonConsistencyChecker INSTANCE = new JsonConsistencyChecker();

    public final boolean isConsistentWith(final String json, final List<JsonName> consistencyList) {
        // Null or empty input counts as consistent and is not parsed.
        if (json == null || json.length() == 0) {
            return true;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            // Text that does not parse as a JSON object is reported as inconsistent instead of
            // throwing.
            return false;
        }

        // Every name that is not nullable has to be present
        boolean allRequiredPresent = consistencyList.isEmpty() || consistencyList.stream().allMatch(it -> it.isNullable() || jsonObject.has(it.getName()));

        if (allRequiredPresent) {
            // Every key of the object has to be one of the listed names
            List<String> remainingKeys = JsonArrayUtils.toStringList(jsonObject.names());
            // With [id required, note nullable], {"id":1} passes, {"note":"x"} fails the
            // required-name check above, and {"id":1,"x":2} fails here.
            boolean noUnknownKeys = remainingKeys.stream().allMatch(remainingKey -> {
                return consistencyList.stream().anyMatch(it -> Intrinsics.areEqual(remainingKey, it.getName()));
            });

            return noUnknownKeys;
        }

        return false;
    }
}
