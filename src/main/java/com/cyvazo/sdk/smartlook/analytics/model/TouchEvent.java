package com.cyvazo.sdk.smartlook.analytics.model;

import com.cyvazo.sdk.smartlook.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One finger of a touch: where it was on the screen and the pointer's id.
 */
public final class TouchEvent implements JsonSerializable {

    /**
     * x and y can be changed after creation, but the pointer id cannot.
     */
    public int x;
    public int y;
    public final int id;

    public TouchEvent(int x, int y, int id) {
        this.x = x;
        this.y = y;
        this.id = id;
    }

    public final int getX() {
        return x;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject().put("x", x).put("y", y).put("id", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike the other event parsers, this one lets the checked JSONException reach the caller.
     */
    public static TouchEvent fromJson(JSONObject json) throws JSONException {
        return new TouchEvent(json.getInt("x"), json.getInt("y"), json.getInt("id"));
    }
}
