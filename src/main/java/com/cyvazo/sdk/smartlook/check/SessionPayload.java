/*
 * Holds vid, uid and optional properties parsed from a raw JSON string, and writes them to a JSON
 * object under the keys vid, uid and props.
 */
package com.cyvazo.sdk.smartlook.check;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyvazo.sdk.smartlook.json.JsonSerializable;

public final class SessionPayload implements JsonSerializable {

    public final String vid;
    public final String uid;

    public JSONObject props = null;

    public SessionPayload(String vid, String uid, String rawProps) {
        this.vid = vid;
        this.uid = uid;

        try{
            props = new JSONObject(rawProps);
        } catch(Exception e){
            // props stay null when rawProps is not valid JSON
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("vid", vid);
            json.put("uid", uid);
            // org.json's put with a null value removes the key, so when props failed to parse the
            // output has no props entry.
            json.put("props", props);

        } catch (JSONException e) {
            // Lets toJson avoid declaring JSONException while the caller still gets the original
            // exception object.
            throw sneakyThrow(e);
        }
        return json;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // The cast is unchecked and erased, so any Throwable passes through; the RuntimeException
        // return type only lets callers write throw.
        throw (E) throwable;
    }
}
