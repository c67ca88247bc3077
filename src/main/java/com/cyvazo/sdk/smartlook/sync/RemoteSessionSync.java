/*
 * Runs the backend handshake, either for the live session (cached false, SessionTracker) or for a
 * cached upload (cached true, SessionUploadManager). initSession sends a check request. A usable
 * check response is stored, its options are applied, identify is sent, and then startRecording
 * sends an init request built from that stored check response. The init response is kept under its
 * recording order. On the cached path a failed check or init reports an upload error. On the live
 * path it posts a delayed retryHandshake, but only when a current session exists and none are
 * pending. syncSession separately pushes user and session properties in an update request.
 */
package com.cyvazo.sdk.smartlook.sync;

import android.os.Handler;

import com.cyvazo.sdk.smartlook.analytics.Session;
import com.cyvazo.sdk.smartlook.analytics.config.options.OptionsHandler;
import com.cyvazo.sdk.smartlook.api.ResponseCallback;
import com.cyvazo.sdk.smartlook.api.ApiRequests;
import com.cyvazo.sdk.smartlook.check.CheckRequest;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitRequest;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.check.SessionPayload;
import com.cyvazo.sdk.smartlook.check.UpdateRequest;
import com.cyvazo.sdk.smartlook.api.client.model.QueryParam;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RemoteSessionSync extends SessionAccessor {
    public static final Companion Companion = new Companion(null);

    /**
     * Resolves the ApiRequests through RestHandlerProvider on the first getRestHandler call, not
     * at construction.
     */
    public final kotlin.Lazy restHandlerDelegate = LazyKt.lazy(RestHandlerProvider.instance);

    /**
     * Wait before a failed check or init retries via retryHandshake; 4 seconds, i.e. 4000 ms.
     */
    public static final long FALLBACK_DELAY_MS;

    public static final String TAG = RemoteSessionSync.class.getSimpleName();

    private final ApiRequests getRestHandler() {
        return (ApiRequests) restHandlerDelegate.getValue();
    }

    /**
     * Returns null when there is no current check response or no project key;
     * startRecordingWithOrder then sends nothing and schedules no fallback. Example: live path,
     * tracker sid null, stored init sid "abc" gives params lookup=find, sid=abc; if neither sid
     * exists the sid param is "".
     */
    private final kotlin.Pair<InitRequest, List<QueryParam>> buildInitRequest(boolean cached) {
        CheckResponse checkResponse = getCurrentCheckResponse(cached);
        if (checkResponse == null) {
            return null;
        }
        String sid;
        if (cached) {
            sid = getCacheHandler().getSessionId();
        } else {
            sid = getSessionHandler().getSessionId();

            // Falls back to the sid of the last stored init response
            if (sid == null) {
                InitResponse lastInitResponse = SdkSettings.getInitResponse();
                sid = lastInitResponse != null ? lastInitResponse.getSid() : null;
            }
        }
        // Only the project key is required here; the API key goes into the request even when null.
        String key = SdkSettings.INSTANCE.getApiKey();
        String projectKey = SdkSettings.INSTANCE.getProjectKey();
        if (projectKey == null) {
            return null;
        }
        CheckResponse.RecordingSettings recordingSettings = checkResponse.getRecording();
        // The writer host is null when the check response carries no recording settings.
        String writerHost = recordingSettings == null ? null : recordingSettings.getWriterHost();

        InitRequest initRequest = new InitRequest(key, projectKey, writerHost);
        // The "sid" entry is searched for again in the init callback to compare against the sid
        // the server returns.
        List<QueryParam> queryParams = kotlin.collections.CollectionsKt.listOf(new QueryParam[]{
                new QueryParam("lookup", "find"),
                new QueryParam("sid", sid == null ? "" : sid)
        });

        return new kotlin.Pair<>(initRequest, queryParams);
    }

    private final void onCheckRestFailed(boolean cached) {
        Logger.d(-1, TAG, "Check rest call failed and trying to fallback!");

        if (cached) {
            getCacheHandler().onUploadError();
        } else {
            Session session = getSessionHandler().getCurrentSession();

            // Without a current session, or while sessions are pending, no retry is scheduled and
            // the failure ends here.
            if (session != null && !getSessionHandler().hasPendingSessions()) {
                postWithFallbackDelay(createFallbackRunnable());
            }
        }
    }

    //
    // App session start Remote Sync
    //

    public final void startRecording(final boolean cached) {
        // Order "0" is the default recording order, the same one createFallbackRunnable retries
        // with.
        startRecordingWithOrder(cached, "0");
    }

    public final void initSession(final boolean cached) {
        CheckRequest checkRequest = new CheckRequest(
                SdkSettings.INSTANCE.getApiKey(),
                SdkSettings.INSTANCE.getProjectKey(),
                SdkSettings.INSTANCE.getVisitorId(),
                SdkSettings.INSTANCE.getUserIdentifier());

        getRestHandler().sendCheck(checkRequest, new ResponseCallback(new ResponseCallback.ResultListener<CheckResponse>() {
            @Override
            public void onSuccess(final CheckResponse responseBody) {
                if (responseBody == null) {
                    Intrinsics.checkNotNullParameter(null, "responseBody");
                    throw null;
                }
                // Three outcomes. No vid with recording not allowed only stores the response, with
                // no identify or init. No vid with recording allowed is handled as a failed check.
                // A vid present runs the full success path.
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
     * Sends the identify request unless {@link #shouldSkipIdentify()} says it has to be skipped.
     */
    public final void sendIdentifyRequest() {
        // shouldSkipIdentify() returns true when identify must be skipped, so true means return early.
        if (shouldSkipIdentify()) {
            return;
        }

        String projectKey = SdkSettings.INSTANCE.getProjectKey();

        if (projectKey == null) {
            // Unreachable in practice: shouldSkipIdentify() already returned true for a null or empty
            // project key.
            Intrinsics.throwNpe();
            throw null;
        }

        SessionPayload sessionPayload = new SessionPayload(
                projectKey,
                SdkSettings.INSTANCE.getVisitorId(),
                SdkSettings.INSTANCE.getUserIdentifier());

        // On success IdentifyCallback sets the identified and properties-sent flags; a failure
        // leaves them unchanged.
        getRestHandler().sendIdentify(sessionPayload, new ResponseCallback(
                new IdentifyCallback()));
    }

    public final void startRecordingWithOrder(final boolean cached, final String recordOrder) {
        if (recordOrder == null) {
            Intrinsics.checkNotNullParameter(null, "recordOrder");
            throw null;
        }

        // Built before sending so the callback can read back the sid that was actually sent.
        final kotlin.Pair<InitRequest, List<QueryParam>> request = buildInitRequest(cached);
        if (request == null) return;

        getRestHandler().sendInit(request.getFirst(), request.getSecond(), new ResponseCallback(new ResponseCallback.ResultListener<InitResponse>() {
            @Override
            public void onSuccess(final InitResponse responseBody) {
                if (responseBody == null) {
                    Intrinsics.checkNotNullParameter(null, "responseBody");
                    throw null;
                }

                // Both rid and sid must be present; a response missing either goes to the same
                // fallback as a transport failure.
                if (responseBody.getRid() != null && responseBody.getSid() != null) {
                    Iterator<QueryParam> it = request.getSecond().iterator();
                    QueryParam sidParam = null;
                    while (it.hasNext()) {
                        QueryParam param = it.next();
                        if (Intrinsics.areEqual(param.getName(), "sid")) {
                            sidParam = param;
                            break;
                        }
                    }
                    // This is the sid as sent, so it may be "". Example: "" sent and "xyz"
                    // returned is logged as a different SID but still applied.
                    String lastSid = sidParam == null ? null : sidParam.getValue();
                    applyRecording(cached, recordOrder, responseBody, lastSid);
                } else {
                    onInitRestFailed(cached, recordOrder);
                }
            }

            @Override
            public void onFailure() {
                // A transport failure of init goes to the init fallback too, with the same order.
                onInitRestFailed(cached, recordOrder);
            }
        }));
    }

    /**
     * Same as onCheckRestFailed, except that the live retry keeps the given recording order
     * instead of "0".
     */
    private final void onInitRestFailed(final boolean cached, final String recordingOrder) {
        Logger.d(-1, TAG, "Init rest call failed and trying to fallback!");

        if (cached) {
            getCacheHandler().onUploadError();
        } else {
            Session session = getSessionHandler().getCurrentSession();

            if (session != null && !getSessionHandler().hasPendingSessions()) {
                postWithFallbackDelay(createDelayedFallback(recordingOrder));
            }
        }
    }

    private void applySessionSuccess(boolean cached, CheckResponse response) {
        // Stored globally before the options are applied and before identify, which reads its
        // consent from SdkSettings.
        SdkSettings.INSTANCE.storeCheckResponse(response);

        OptionsHandler.apply(response.getOptions());

        // Identify goes out before init and does not wait for its own response.
        sendIdentifyRequest();

        if (!cached) {
            getSessionHandler().setSessionConfig(response);
        } else {
            getCacheHandler().setCheckResponse(response);
        }

        // Runs after the check response is set on the handler, because buildInitRequest reads it
        // back via getCurrentCheckResponse.
        startRecording(cached);
    }

    /**
     * Used when the server gives no vid and disallows recording: the response is kept, but neither
     * identify nor init is sent.
     */
    private void storeSession(CheckResponse responseBody, boolean cached) {
        SdkSettings.INSTANCE.storeCheckResponse(responseBody);

        if (!cached) {
            getSessionHandler().setSessionConfig(responseBody);
        } else {
            getCacheHandler().setCheckResponse(responseBody);
        }
    }

    public final void syncSession() {
        Session session = getSessionHandler().getCurrentSession();

        // Returns when session sync is disabled, there is no current session, or that session has
        // no check response.
        if (isSessionInvalid(session)) {
            return;
        }

        Intrinsics.checkNotNullExpressionValue(session, "session");

        // Null when the session sid or the check response vid is null or empty, in which case
        // nothing is sent.
        UpdateRequest updateRequest = createUpdateRequest(session);

        if (updateRequest == null) {
            return;
        }

        // UpdateCallback clears the session-update-needed flag only on a successful response.
        getRestHandler().sendUpdate(
                updateRequest,
                new ResponseCallback(new UpdateCallback()));
    }

    //
    // Common
    //

    private void applyRecording(boolean cached, String recordingOrder, InitResponse responseBody, String lastSid) {
        // A server-chosen sid that differs from the one sent is only logged; the new response is
        // stored regardless.
        if (!Intrinsics.areEqual(lastSid, responseBody.getSid())) {
            Logger.d(1, TAG, "Server returned different SID: lastSid=["
                    + (lastSid == null ? "null" : lastSid)
                    + "] newSid=[" + responseBody.getSid() + ']');
        }

        if (!cached) {
            // Only live init responses are persisted, giving buildInitRequest a sid fallback
            // after the current one is lost.
            SdkSettings.setInitResponse(responseBody);
            getSessionHandler().setInitResponse(responseBody, recordingOrder);
        } else {
            getCacheHandler().setInitResponse(responseBody, recordingOrder);
        }
    }

    // True when the identify request has to be skipped
    private boolean shouldSkipIdentify() {
        // Returns true if any of these holds: the project key is missing or empty, the visitor id
        // is missing or empty, cookies are present, or API consent is absent or false. Example:
        // key "p", vid "v", no cookies, consent null gives true, so identify is skipped.
        CharSequence projectKey = SdkSettings.INSTANCE.getProjectKey();
        boolean noProjectKey = projectKey == null || projectKey.length() == 0;

        CharSequence vid = SdkSettings.INSTANCE.getVisitorId();
        boolean noVid = vid == null || vid.length() == 0;

        boolean hasCookies = SdkSettings.INSTANCE.hasCookies();
        CheckResponse.Consent consent = SdkSettings.INSTANCE.getConsent();

        return noProjectKey || noVid || hasCookies || !(consent != null ? consent.getApi() : false);
    }

    /**
     * The conditions are checked again when the runnable runs, because the session can end or
     * become pending during the delay.
     */
    private Runnable createDelayedFallback(final String recordingOrder) {
        return new Runnable() {
            public final void run() {
                Session session = getSessionHandler().getCurrentSession();

                if (session != null && !getSessionHandler().hasPendingSessions()) {
                    getSessionHandler().retryHandshake(recordingOrder);
                }
            }
        };
    }

    private Runnable createFallbackRunnable() {
        return new Runnable() {
            public final void run() {
                Session session = getSessionHandler().getCurrentSession();

                if (session != null && !getSessionHandler().hasPendingSessions()) {
                    getSessionHandler().retryHandshake("0");
                }
            }
        };
    }

    /**
     * When this returns false, session and its check response are non-null, which
     * createUpdateRequest depends on.
     */
    private boolean isSessionInvalid(Session session) {
        return (
                !SdkSettings.INSTANCE.isSessionSyncEnabled()
                        || session == null
                        || session.getCheckResponse() == null
        );
    }

    private UpdateRequest createUpdateRequest(Session session) {
        String sid = session.getSid();
        String vid = session.getCheckResponse().getVid();

        boolean noSid = sid == null || sid.length() == 0;
        boolean noVid = vid == null || vid.length() == 0;

        if (noSid || noVid) {
            return null;
        }

        return new UpdateRequest(vid, sid, SdkSettings.INSTANCE.getUserProperties(), SdkSettings.INSTANCE.getSessionProperties());
    }

    private void postWithFallbackDelay(Runnable runnable) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one.
        new Handler().postDelayed(runnable, FALLBACK_DELAY_MS);
    }

    static {
        FALLBACK_DELAY_MS = TimeUnit.SECONDS.toMillis(4);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
