/*
 * Zero-argument function that fetches the session tracker from ServiceLocator.instance when the
 * lazy delegate in VideoCaptureManager first needs it; invoke simply forwards to provide.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionHandlerProvider extends Lambda<SessionTracker> implements Function0<SessionTracker> {
    public static final SessionHandlerProvider INSTANCE = new SessionHandlerProvider();

    public final SessionTracker provide() {
        return ServiceLocator.instance.getSessionHandler();
    }

    @Override
    public final SessionTracker invoke() {
        return this.provide();
    }

    public SessionHandlerProvider() {
        super(0);
    }
}
