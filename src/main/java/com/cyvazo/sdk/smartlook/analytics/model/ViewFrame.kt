/*
 * A mutable rectangle stored as origin plus size. It converts to and from android.graphics.Rect,
 * and to and from JSON using the short keys w and h.
 */
package com.cyvazo.sdk.smartlook.analytics.model

import android.graphics.Rect
import com.cyvazo.sdk.smartlook.json.JsonDeserializer
import com.cyvazo.sdk.smartlook.json.JsonSerializable
import com.cyvazo.sdk.smartlook.util.JsonUtils
import org.json.JSONObject

data class ViewFrame(
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int
) : JsonSerializable {

    constructor() : this(0, 0, 0, 0)

    /**
     * Copies the four values, so later changes to either frame leave the other untouched.
     */
    constructor(viewFrame : ViewFrame) : this(viewFrame.x, viewFrame.y, viewFrame.width, viewFrame.height)

    /**
     * Rect stores edges, so width is right minus left and height is bottom minus top; e.g.
     * Rect(10, 20, 50, 80) gives x=10, y=20, width=40, height=60.
     */
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)

    /**
     * Rebuilds the right and bottom edges by adding width and height back onto the origin.
     */
    fun getRectangle(): Rect {
        return Rect(x, y, x + width, y + height)
    }

    override fun toJson(): JSONObject = JSONObject().apply {
        put("x", x)
        put("y", y)
        put("w", width)
        put("h", height)
    }

    override fun toString(): String = JsonUtils.toJsonString(toJson()) ?: "undefined"

    companion object : JsonDeserializer<ViewFrame> {
        /**
         * Reads the same keys toJson writes, so a round trip keeps all four values; getInt throws
         * if any key is missing.
         */
        override fun fromJson(json: JSONObject): ViewFrame = ViewFrame(
            json.getInt("x"),
            json.getInt("y"),
            json.getInt("w"),
            json.getInt("h")
        )
    }
}
