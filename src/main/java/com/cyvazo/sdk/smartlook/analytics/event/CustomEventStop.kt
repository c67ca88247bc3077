package com.cyvazo.sdk.smartlook.analytics.event

import org.json.JSONObject

/**
 * The end of a timed custom event: named as at its start, with its duration, and with the reason
 * when it was canceled rather than stopped.
 */
class CustomEventStop(
    eventName: String,
    eventDuration: Long,
    eventProperties: JSONObject?,
    canceledReason: String? = null
) : Event(eventName, eventProperties) {

    init {
        duration = eventDuration
        // Only a canceled event carries canceledReason. It is added to any internal properties
        // already set, and the object is created when there are none.
        if (canceledReason != null) {
            internalProperties = (internalProperties ?: JSONObject()).put("canceledReason", canceledReason)
        }
    }
}
