package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.analytics.CacheHandler;
import com.cyvazo.sdk.smartlook.analytics.Session;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;

import e.b.a.a.c.j.d_2;

import h.j.c.f_2;

/**
 * Base for syncing against either the upload cache (cached = true) or the live session handler
 * (cached = false); every accessor picks its source by that flag.
 */
public abstract class SessionAccessor {

    /**
     * Handlers are resolved lazily through the providers, so the service locator is only consulted
     * on first getValue().
     */
    public final h.a_2 sessionHandlerDelegate = d_2.a(SessionHandlerProvider.instance);
    public final h.a_2 cacheHandlerDelegate = d_2.a(CacheHandlerProvider.instance);

    public final SessionHandler getSessionHandler() {
        return (SessionHandler) sessionHandlerDelegate.getValue();
    }

    public final CacheHandler getCacheHandler() {
        return (CacheHandler) cacheHandlerDelegate.getValue();
    }

    public final CheckResponse getActiveSession(boolean cached) {
        if (cached) {
            return getCacheHandler().getCheckResponse();
        } else {
            return getSessionHandler().getSessionConfig();
        }
    }

    /**
     * A null recordingOrder throws before any handler is touched.
     */
    public final InitResponse getRecordingOrder(boolean cached, String recordingOrder) {
        if (recordingOrder == null) {
            f_2.a("recordingOrder");
            throw null;
        }
        if (cached) {
            return getCacheHandler().getInitResponse(recordingOrder);
        }
        return getSessionHandler().getInitResponse(recordingOrder);
    }

    /**
     * With cached = true the name is checked for null but not used: the cache holds a single check
     * response.
     */
    public final CheckResponse getSessionByName(boolean cached, String sessionName) {
        if (sessionName == null) {
            f_2.a("sessionName");
            throw null;
        }
        if (cached) {
            return getCacheHandler().getCheckResponse();
        }
        Session session = getSessionHandler().getMemoryCachedSession(sessionName);
        // The non-cached path assumes the named session is held in memory; a missing one fails
        // here rather than returning null.
        f_2.a(session, "sessionHandler.getMemoryCachedSession(sessionName)");
        return session.getCheckResponse();
    }

    /**
     * Both arguments are null-checked up front even though the cached path only uses
     * recordingOrder.
     */
    public final InitResponse getRecordingForSession(boolean cached, String recordingOrder, String sessionName) {
        if (recordingOrder == null) {
            f_2.a("recordingOrder");
            throw null;
        }
        if (sessionName == null) {
            f_2.a("sessionName");
            throw null;
        }
        if (cached) {
            return getCacheHandler().getInitResponse(recordingOrder);
        }
        return getSessionHandler().getMemoryCachedSession(sessionName).getRecording(recordingOrder);
    }
}
