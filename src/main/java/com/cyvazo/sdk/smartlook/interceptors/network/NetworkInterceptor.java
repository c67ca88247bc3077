/*
 * Records network requests into the current session, but only when the SDK options from
 * SdkSettings have recordNetwork turned on. Callers report a finished request through interceptOk
 * or interceptError, passing its start and end times and a RequestParser. Both methods check the
 * flag and then call trackNetworkEvent with the status "ok" or "error", which wraps the request in
 * an InterceptedRequest and adds it to the session tracker. The session tracker and event tracker
 * are fetched from ServiceLocator lazily, the first time their getters are called, so building an
 * interceptor does not touch ServiceLocator. When recording is off, or no options are loaded, the
 * call only writes a debug log line.
 */
package com.cyvazo.sdk.smartlook.interceptors.network;

import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.interceptors.model.InterceptedRequest;
import com.cyvazo.sdk.smartlook.interceptors.parser.RequestParser;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class NetworkInterceptor {
    /**
     * Simple class name, used as the log tag for the messages written when recording is skipped.
     */
    public static final String TAG = NetworkInterceptor.class.getSimpleName();
    /**
     * Property references for the two lazy delegates, sessionHandler first and tracker second, in
     * the order the static block builds them.
     */
    public static final KProperty[] $$delegatedProperties;
    public static final Companion Companion;

    /**
     * Resolved once, on the first getSessionHandler call, and then cached for this instance;
     * tracker$delegate works the same way for getTracker.
     */
    public final Lazy sessionHandler$delegate;
    public final Lazy tracker$delegate;

    static {
        $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NetworkInterceptor.class), "sessionHandler", "getSessionHandler()Lcom/cyvazo/sdk/smartlook/analytics/SessionHandler;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NetworkInterceptor.class), "tracker", "getTracker()Lcom/cyvazo/sdk/smartlook/analytics/event/TrackingHandler;"))};
        Companion = new Companion(null);
    }

    /**
     * A null requestParser fails before any options are read; otherwise the request is recorded
     * with status "ok" only if recordNetwork is true.
     */
    public final void interceptOk(long startTime, long endTime, RequestParser requestParser) {
        if (requestParser == null) {
            // checkNotNullParameter throws an exception that names requestParser, so the throw
            // null after it is not reached in practice.
            Intrinsics.checkNotNullParameter(null, "requestParser");
            throw null;
        } else {
            CheckResponse.SDKOptions sdkOptions = SdkSettings.INSTANCE.getSdkOptions();
            // Null options count as recording off, so requests reported before options exist are
            // dropped.
            if (sdkOptions != null && sdkOptions.getRecordNetwork()) {
                this.trackNetworkEvent(startTime, endTime, "ok", requestParser);
            } else {
                Logger.d(10, TAG, "Cannot intercept because recordNetwork != true");
            }
        }
    }

    /**
     * Uses the same gate as interceptOk; the only difference is the "error" status.
     */
    public final void interceptError(long startTime, long endTime, RequestParser requestParser) {
        if (requestParser == null) {
            Intrinsics.checkNotNullParameter(null, "requestParser");
            throw null;
        } else {
            CheckResponse.SDKOptions sdkOptions = SdkSettings.INSTANCE.getSdkOptions();
            if (sdkOptions != null && sdkOptions.getRecordNetwork()) {
                this.trackNetworkEvent(startTime, endTime, "error", requestParser);
            } else {
                Logger.d(10, TAG, "Cannot intercept because recordNetwork != true");
            }
        }
    }

    /**
     * The first call here triggers the ServiceLocator lookup for the session tracker.
     */
    private final void trackNetworkEvent(long startTime, long endTime, String status, RequestParser requestParser) {
        InterceptedRequest request = new InterceptedRequest(startTime, endTime, status, requestParser);
        this.getSessionHandler().addInterceptedRequest(request);
    }

    public final SessionTracker getSessionHandler() {
        return (SessionTracker) this.sessionHandler$delegate.getValue();
    }

    public final EventTracker getTracker() {
        return (EventTracker) this.tracker$delegate.getValue();
    }

    /**
     * Zero-argument function handed to LazyKt.lazy; invoke returns the result of create, and the
     * single static instance is shared by every interceptor.
     */
    public static final class SessionHandlerFactory extends Lambda implements Function0 {
        public final SessionTracker create() {
            return ServiceLocator.instance.getSessionHandler();
        }

        @Override
        public final Object invoke() {
            return this.create();
        }

        public static final NetworkInterceptor.SessionHandlerFactory instance = new NetworkInterceptor.SessionHandlerFactory();

        public SessionHandlerFactory() {
            super(0);
        }
    }

    /**
     * Follows the same pattern as SessionHandlerFactory, but supplies the event tracker from
     * ServiceLocator.
     */
    public static final class TrackerFactory extends Lambda implements Function0 {
        public final EventTracker create() {
            return ServiceLocator.instance.getTracker();
        }

        @Override
        public final Object invoke() {
            return this.create();
        }

        public static final NetworkInterceptor.TrackerFactory instance = new NetworkInterceptor.TrackerFactory();

        public TrackerFactory() {
            super(0);
        }
    }

    /**
     * Holds no state; the constructor that takes a DefaultConstructorMarker just delegates to the
     * no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Only sets up the lazy delegates; neither factory runs until its getter is called.
     */
    public NetworkInterceptor() {
        this.sessionHandler$delegate = LazyKt.lazy(NetworkInterceptor.SessionHandlerFactory.instance);
        this.tracker$delegate = LazyKt.lazy(NetworkInterceptor.TrackerFactory.instance);
    }
}
