/*
 * Works through sessions cached on disk, one at a time. checkCachedSessions runs once per
 * instance. It queues every entry in the cache directory except the session now being recorded,
 * then processNextSession takes the head of the queue and builds a CachedSessionData for it.
 * Upload and API callbacks are passed on to that current sessionData. sessionData calls
 * processNextSession again once its data has been deleted, which keeps the chain going until the
 * queue is empty.
 */
package com.cyvazo.sdk.smartlook.analytics;

import androidx.annotation.NonNull;

import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class SessionUploadManager {

    public final String TAG = SessionUploadManager.class.getSimpleName();

    /**
     * Guards checkCachedSessions so the cache directory is scanned only on the first call.
     */
    public boolean initialized = false;

    public CachedSessionData sessionData;

    /**
     * Stays null until the cache directory is found and listed; processNextSession treats null
     * like an empty queue.
     */
    public ArrayList<String> pendingSessions;
    public SessionTracker sessionTracker;


    public SessionUploadManager() {
        sessionTracker = ServiceLocator.requireSessionHandler();
    }


    public void checkCachedSessions() {
        if (!initialized) {
            initialized = true;

        } else {
            return;
        }

        File cacheDir = new File(FileStorage.cacheDirPath);
        if (cacheDir.exists()) {
            File[] listFiles = cacheDir.listFiles();

            if (listFiles != null) {
                pendingSessions = new ArrayList<>();

                for (File file : listFiles) {
                    Logger.debug(-1, TAG, String.format("checkCachedSessions(): looking at file=[%s]", file.getName()));

                    // The session currently being recorded is left out so its files are not
                    // uploaded while still in use.
                    if (!file.getName().equals(sessionTracker.getSessionName()))
                        pendingSessions.add(file.getName());
                }
            }
        }

        processNextSession();
    }

    public void processNextSession() {

        if (pendingSessions != null && pendingSessions.size() > 0) {
            // Removing from index 0 keeps the queue in directory-listing order; when it is empty
            // nothing happens and sessionData keeps pointing at the last session.
            processCachedSession(pendingSessions.remove(0));
        }

    }

    public void onAnalyticsDataUploaded() {
        Logger.debug(-1, TAG, "analyticsDataUploaded()");
        if (sessionData != null)
            sessionData.uploadNextAnalytics();
    }

    public CheckResponse getCheckResponse() {
        if(sessionData == null)
            return null;

        return sessionData.getSessionConfig();
    }

    public String getSessionId() {
        // Requires a session being processed; unlike getCheckResponse there is no null check.
        return sessionData.getSessionIdValue();
    }

    public void onUploadError() {
        Logger.debug(-1, TAG, "uploadError()");
        // Moves on to the next session without deleting the current session's files.
        processNextSession();
    }

    private void processCachedSession(@NonNull String sessionName) {
        Logger.debug(-1, TAG, String.format("processCachedSession(): would handle sessionName=[%s]", sessionName));

        sessionData = new CachedSessionData(sessionName);
        sessionData.start();
    }

    public void onRecordingDataUploaded(boolean error) {
        Logger.debug(-1, TAG, "recordingDataUploaded()");

        if (sessionData != null) {
            // A failed recording upload drops the whole cached session, including its analytics,
            // and then advances the queue.
            if (error)
                sessionData.deleteCachedDataAndNotify();
            else
                sessionData.uploadNextRecording();
        }


    }

    public void handleUploadResult(boolean success) {
        // Requires sessionData; on failure only the video is dropped and the analytics upload
        // still runs.
        if(success)
            sessionData.uploadNextRecording();
        else {
            sessionData.deleteRecordingData();
            sessionData.uploadNextAnalytics();
        }
    }

    public void setCheckResponse(@NonNull CheckResponse checkResponse) {
        Logger.debug(-1, TAG, "setCheckResponse()");
        if (sessionData != null)
            sessionData.setSessionConfig(checkResponse);
    }

    public void setInitResponse(@NonNull InitResponse initResponse, String filename) {
        Logger.debug(-1, TAG, "setInitResponse()");
        if (sessionData != null) {
            sessionData.putInitResponse(initResponse, filename);
        }
    }

    public InitResponse getInitResponse(String filename) {
        if(sessionData == null)
            return null;

        return sessionData.getInitResponse(filename);
    }
}
