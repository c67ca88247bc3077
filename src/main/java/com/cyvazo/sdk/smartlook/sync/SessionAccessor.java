/*
 * Gives subclasses two handlers, each resolved lazily through its provider, and picks between them
 * with a cached flag. true reads from the SessionUploadManager; false reads from the
 * SessionTracker. Check and init responses for the current session or a named one are read through
 * this choice.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.SessionUploadManager;
import com.cyvazo.sdk.smartlook.analytics.Session;
import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;

import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class SessionAccessor {

    /**
     * Both delegates resolve on the first getter call through the locator, then return the same
     * instance.
     */
    public final kotlin.Lazy sessionHandlerDelegate = LazyKt.lazy(SessionHandlerProvider.instance);
    public final kotlin.Lazy cacheHandlerDelegate = LazyKt.lazy(CacheHandlerProvider.instance);

    public final SessionTracker getSessionHandler() {
        return (SessionTracker) sessionHandlerDelegate.getValue();
    }

    public final SessionUploadManager getCacheHandler() {
        return (SessionUploadManager) cacheHandlerDelegate.getValue();
    }

    /**
     * The live path reads the tracker's session config, the response RemoteSessionSync stores with
     * setSessionConfig.
     */
    public final CheckResponse getCurrentCheckResponse(boolean cached) {
        if (cached) {
            return getCacheHandler().getCheckResponse();
        } else {
            return getSessionHandler().getSessionConfig();
        }
    }

    /**
     * recordingOrder must be non-null even on the cached path, or Intrinsics throws before any
     * lookup.
     */
    public final InitResponse getCurrentRecording(boolean cached, String recordingOrder) {
        if (recordingOrder == null) {
            Intrinsics.checkNotNullParameter(null, "recordingOrder");
            throw null;
        }
        if (cached) {
            return getCacheHandler().getInitResponse(recordingOrder);
        }
        return getSessionHandler().getInitResponse(recordingOrder);
    }

    /**
     * The cached path ignores sessionName and returns the single stored check response. The live
     * path throws through Intrinsics when no session exists under that key.
     */
    public final CheckResponse getSessionCheckResponse(boolean cached, String sessionName) {
        if (sessionName == null) {
            Intrinsics.checkNotNullParameter(null, "sessionName");
            throw null;
        }
        if (cached) {
            return getCacheHandler().getCheckResponse();
        }
        Session session = getSessionHandler().getSessionByKey(sessionName);
        Intrinsics.checkNotNullExpressionValue(session, "sessionHandler.getMemoryCachedSession(sessionName)");
        return session.getCheckResponse();
    }

    /**
     * The cached path ignores sessionName. The live path reads the recording for the given order
     * from the session stored under sessionName.
     */
    public final InitResponse getRecordingForSession(boolean cached, String recordingOrder, String sessionName) {
        if (recordingOrder == null) {
            Intrinsics.checkNotNullParameter(null, "recordingOrder");
            throw null;
        }
        if (sessionName == null) {
            Intrinsics.checkNotNullParameter(null, "sessionName");
            throw null;
        }
        if (cached) {
            return getCacheHandler().getInitResponse(recordingOrder);
        }
        return getSessionHandler().getSessionByKey(sessionName).getRecording(recordingOrder);
    }
}
