/*
 * Holds one calibration: a gestures string kept as raw JSON text, plus scale and bias floats. Gson
 * maps the fields to the capitalised keys Gestures, Scale and Bias, and toString writes those same
 * keys with org.json. @Keep preserves the class and its members through code shrinking, so Gson's
 * reflection can still find the fields.
 */
package RenvoRia.cloud.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Calibration
{
    @SerializedName("Gestures")
    public String gesturesJson;
    @SerializedName("Scale")
    public float scale;
    @SerializedName("Bias")
    public float bias;

    public Calibration(String gesturesJson, float scale, float bias)
    {
        this.gesturesJson = gesturesJson;
        this.scale = scale;
        this.bias = bias;
    }

    public float getBias()
    {
        return bias;
    }

    public String getGesturesJson()
    {
        return gesturesJson;
    }

    public float getScale()
    {
        return scale;
    }

    public void setBias(float bias)
    {
        this.bias = bias;
    }

    public void setGesturesJson(String gesturesJson)
    {
        this.gesturesJson = gesturesJson;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    @NonNull
    @Override
    public String toString()
    {
        // gesturesJson is stored as a string value, not a nested object, so "[1]" comes out as
        // "Gestures":"[1]". The floats are widened to double, so 0.1f prints as
        // 0.10000000149011612.
        JSONObject calibrationJson = new JSONObject();
        try
        {
            calibrationJson.put("Gestures",gesturesJson);
            calibrationJson.put("Scale",scale);
            calibrationJson.put("Bias",bias);

        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return calibrationJson.toString();
    }
}
