package com.cyvazo.sdk.smartlook.sync;

import android.os.Handler;

import com.cyvazo.sdk.smartlook.analytics.Session;
import com.cyvazo.sdk.smartlook.analytics.config.options.OptionsHandler;
import com.cyvazo.sdk.smartlook.api.ResponseCallback;
import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.check.CheckRequest;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitRequest;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.check.SessionPayload;
import com.cyvazo.sdk.smartlook.check.UpdateRequest;
import com.cyvazo.sdk.smartlook.api.rest.query.QueryParam;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import e.b.a.a.c.j.d_2;

import h.j.c.f_2;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the check, init, identify and update REST calls, writing results to the cache or the live
 * session by the cached flag.
 */
public final class RemoteSessionSync extends SessionAccessor {
    public static final Companion Companion = new Companion(null);

    public final h.a_2 restHandlerDelegate = d_2.a(RestHandlerProvider.instance);

    /**
     * Wait before a failed check or init retries via logEvent; 4 seconds, i.e. 4000 ms.
     */
    public static final long FALLBACK_DELAY_MS;

    public static final String TAG = RemoteSessionSync.class.getSimpleName();

    private final RestHandler getRestHandler() {
        return (RestHandler) restHandlerDelegate.getValue();
    }

    /**
     * Returns null, and so sends nothing, when there is no active check response or no project
     * key.
     */
    private final h.b_2<InitRequest, List<QueryParam>> buildCheckRequest(boolean cached) {
        CheckResponse checkResponse = getActiveSession(cached);
        if (checkResponse == null) {
            return null;
        }
        String sid;
        if (cached) {
            sid = getCacheHandler().getSid();
        } else {
            sid = getSessionHandler().getCurrentSid();

            // Falls back to the sid of the last stored init response
            if (sid == null) {
                InitResponse lastInitResponse = SdkSettings.getLastInitResponse();
                sid = lastInitResponse != null ? lastInitResponse.getSid() : null;
            }
        }
        String key = SdkSettings.settings.getApiKey();
        String projectKey = SdkSettings.settings.getProjectKey();
        if (projectKey == null) {
            return null;
        }
        CheckResponse.RecordingSettings recordingSettings = checkResponse.getRecording();
        String writerHost = recordingSettings == null ? null : recordingSettings.getWriterHost();

        InitRequest initRequest = new InitRequest(key, projectKey, writerHost);
        // An unknown sid is sent as an empty string, so the "sid" param is always present and
        // later read back as the last sid.
        List<QueryParam> queryParams = h.g.c_2.a(new QueryParam[]{
                new QueryParam("lookup", "find"),
                new QueryParam("sid", sid == null ? "" : sid)
        });

        return new h.b_2<>(initRequest, queryParams);
    }

    /**
     * Cached failures are reported as upload errors; live failures schedule one delayed retry only
     * if a session exists and none are pending.
     */
    private final void onCheckRestFailed(boolean cached) {
        Logger.d(-1, TAG, "Check rest call failed and trying to fallback!");

        if (cached) {
            getCacheHandler().onUploadError();
        } else {
            Session session = getSessionHandler().getCurrentSession();

            if (session != null && !getSessionHandler().hasPendingSessions()) {
                postDelayed2(createFallbackRunnable());
            }
        }
    }

    //
    // App session start Remote Sync
    //

    public final void startRecording(final boolean cached) {
        // Order "0" is the first recording of a session; the fallback runnable uses the same
        // value.
        startRecordingWithOrder(cached, "0");
    }

    public final void initSession(final boolean cached) {
        CheckRequest checkRequest = new CheckRequest(
                SdkSettings.settings.getApiKey(),
                SdkSettings.settings.getProjectKey(),
                SdkSettings.settings.getVisitorId(),
                SdkSettings.settings.getUserIdentifier());

        getRestHandler().sendCheck(checkRequest, new ResponseCallback(new ResponseCallback.ResultListener<CheckResponse>() {
            @Override
            public void onSuccess(final CheckResponse responseBody) {
                if (responseBody == null) {
                    f_2.a("responseBody");
                    throw null;
                }
                // No vid with recording disallowed is a valid refusal and is stored; no vid with
                // recording allowed is treated as a failure.
                if (responseBody.getVid() == null && !responseBody.isRecordingAllowed()) {
                    storeSession(responseBody, cached);
                } else if (responseBody.getVid() == null) {
                    onCheckRestFailed(cached);
                } else {
                    applySessionSuccess(cached, responseBody);
                }
            }

            @Override
            public void onFailure() {
                onCheckRestFailed(cached);
            }
        }));
    }

    /**
     * Sends the identify request unless {@link #shouldInit()} says it has to be skipped.
     */
    public final void sendInitRequest() {
        // shouldInit() returns true when identify must be skipped, so true means return early.
        if (shouldInit()) {
            return;
        }

        String projectKey = SdkSettings.settings.getProjectKey();

        if (projectKey == null) {
            // Unreachable in practice: shouldInit() already returned true for a null or empty
            // project key.
            f_2.a();
            throw null;
        }

        SessionPayload sessionPayload = new SessionPayload(
                projectKey,
                SdkSettings.settings.getVisitorId(),
                SdkSettings.settings.getUserIdentifier());

        getRestHandler().sendIdentify(sessionPayload, new ResponseCallback(
                new SessionStartCallback()));
    }

    public final void startRecordingWithOrder(final boolean cached, final String recordOrder) {
        if (recordOrder == null) {
            f_2.a("recordOrder");
            throw null;
        }

        // The query params are kept so the sid that was sent can be compared with the one
        // returned.
        final h.b_2<InitRequest, List<QueryParam>> request = buildCheckRequest(cached);
        if (request == null) return;

        getRestHandler().sendInit(request.a, request.b, new ResponseCallback(new ResponseCallback.ResultListener<InitResponse>() {
            @Override
            public void onSuccess(final InitResponse responseBody) {
                if (responseBody == null) {
                    f_2.a("responseBody");
                    throw null;
                }

                // Both rid and sid are required; a partial response goes to the init fallback with
                // the same order.
                if (responseBody.getRid() != null && responseBody.getSid() != null) {
                    Iterator<QueryParam> it = request.b.iterator();
                    QueryParam sidParam = null;
                    while (it.hasNext()) {
                        QueryParam param = it.next();
                        if (f_2.a((Object) param.getName(), (Object) "sid")) {
                            sidParam = param;
                            break;
                        }
                    }
                    String lastSid = sidParam == null ? null : sidParam.getValue();
                    applyRecording(cached, recordOrder, responseBody, lastSid);
                } else {
                    onInitRestFailed(cached, recordOrder);
                }
            }

            @Override
            public void onFailure() {
                // A transport failure of init uses the check fallback, which retries order "0"
                // rather than recordOrder.
                onCheckRestFailed(cached);
            }
        }));
    }

    private final void onInitRestFailed(final boolean cached, final String recordingOrder) {
        Logger.d(-1, TAG, "Init rest call failed and trying to fallback!");

        if (cached) {
            getCacheHandler().onUploadError();
        } else {
            Session session = getSessionHandler().getCurrentSession();

            if (session != null && !getSessionHandler().hasPendingSessions()) {
                postDelayed2(createDelayedFallback(recordingOrder));
            }
        }
    }

    /**
     * Settings are stored and options applied before identify and recording start, since those
     * read SdkSettings.
     */
    private void applySessionSuccess(boolean cached, CheckResponse response) {
        SdkSettings.settings.storeCheckResponse(response);

        OptionsHandler.apply(response.getOptions());

        sendInitRequest();

        if (!cached) {
            getSessionHandler().setCheckResponse(response);
        } else {
            getCacheHandler().setCheckResponse(response);
        }

        // Runs after the check response is set on the handler, because buildCheckRequest reads it
        // back via getActiveSession.
        startRecording(cached);
    }

    private void storeSession(CheckResponse responseBody, boolean cached) {
        SdkSettings.settings.storeCheckResponse(responseBody);

        if (!cached) {
            getSessionHandler().setCheckResponse(responseBody);
        } else {
            getCacheHandler().setCheckResponse(responseBody);
        }
    }

    public final void syncSession() {
        Session session = getSessionHandler().getCurrentSession();

        if (isSessionInvalid(session)) {
            return;
        }

        f_2.a(session, "session");

        UpdateRequest updateRequest = createRecordingRequest(session);

        if (updateRequest == null) {
            return;
        }

        getRestHandler().sendUpdate(
                updateRequest,
                new ResponseCallback(new SessionStopCallback()));
    }

    //
    // Common
    //

    private void applyRecording(boolean cached, String recordingOrder, InitResponse responseBody, String lastSid) {
        // A differing sid is only logged; the server's sid is still applied.
        if (!f_2.a((Object) lastSid, (Object) responseBody.getSid())) {
            Logger.d(1, TAG, "Server returned different SID: lastSid=["
                    + (lastSid == null ? "null" : lastSid)
                    + "] newSid=[" + responseBody.getSid() + ']');
        }

        if (!cached) {
            // Only live init responses are persisted, giving buildCheckRequest a sid fallback
            // after the current one is lost.
            SdkSettings.storeInitResponse(responseBody);
            getSessionHandler().setInitResponse(responseBody, recordingOrder);
        } else {
            getCacheHandler().setInitResponse(responseBody, recordingOrder);
        }
    }

    // True when the identify request has to be skipped
    private boolean shouldInit() {
        CharSequence projectKey = SdkSettings.settings.getProjectKey();
        boolean noProjectKey = projectKey == null || projectKey.length() == 0;

        CharSequence vid = SdkSettings.settings.getVisitorId();
        boolean noVid = vid == null || vid.length() == 0;

        boolean hasCookies = SdkSettings.settings.hasCookies();
        CheckResponse.Consent consent = SdkSettings.settings.getConsent();

        // Skip when keys are missing, cookies are already held, or consent for the API is absent
        // or false.
        return noProjectKey || noVid || hasCookies || !(consent != null ? consent.getApi() : false);
    }

    private Runnable createDelayedFallback(final String recordingOrder) {
        return new Runnable() {
            public final void run() {
                Session session = getSessionHandler().getCurrentSession();

                // State is checked again at run time because it may change during the delay.
                if (session != null && !getSessionHandler().hasPendingSessions()) {
                    getSessionHandler().logEvent(recordingOrder);
                }
            }
        };
    }

    private Runnable createFallbackRunnable() {
        return new Runnable() {
            public final void run() {
                Session session = getSessionHandler().getCurrentSession();

                if (session != null && !getSessionHandler().hasPendingSessions()) {
                    getSessionHandler().logEvent("0");
                }
            }
        };
    }

    private boolean isSessionInvalid(Session session) {
        return (
                !SdkSettings.settings.isSessionSyncEnabled()
                        || session == null
                        || session.getCheckResponse() == null
        );
    }

    private UpdateRequest createRecordingRequest(Session session) {
        String sid = session.getSid();
        String vid = session.getCheckResponse().getVid();

        // Empty strings count as missing, so no update is sent without both ids.
        boolean noSid = sid == null || sid.length() == 0;
        boolean noVid = vid == null || vid.length() == 0;

        if (noSid || noVid) {
            return null;
        }

        return new UpdateRequest(vid, sid, SdkSettings.settings.getUserProperties(), SdkSettings.settings.getSessionProperties());
    }

    private void postDelayed2(Runnable runnable) {
        // A new Handler binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        new Handler().postDelayed(runnable, FALLBACK_DELAY_MS);
    }

    static {
        FALLBACK_DELAY_MS = TimeUnit.SECONDS.toMillis(4);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(h.j.c.e_2 marker) {
            this();
        }
    }
}
