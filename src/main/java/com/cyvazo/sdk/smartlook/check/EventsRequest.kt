/*
 * Holds a mutable list of events to be sent in one request.
 */
package com.cyvazo.sdk.smartlook.check

import com.cyvazo.sdk.smartlook.analytics.event.Event

internal data class EventsRequest(
        var events: ArrayList<Event>
)
