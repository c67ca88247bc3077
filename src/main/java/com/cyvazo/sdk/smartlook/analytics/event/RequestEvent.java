/*
 * Event describing an intercepted network request, typed "request" with the request's status code
 * as its value.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class RequestEvent extends Event {

    public RequestEvent(@NotNull InterceptedRequest interceptedRequest, @Nullable JSONObject properties) {
        super("request", properties);

        setType("request");
        setValue(String.valueOf(interceptedRequest.getStatusCode()));
        // Time is measured from the request's own start rather than from creation; for example,
        // request start 5000 and session start 2000 give 3000. Unlike the base class, no zero
        // check applies.
        setTime(interceptedRequest.getStartTimestamp() - ServiceLocator.instance.getSessionHandler().getStartTimestamp());
        setDuration(interceptedRequest.getDuration());
        setScreenName(interceptedRequest.getScreenName());
    }
}
