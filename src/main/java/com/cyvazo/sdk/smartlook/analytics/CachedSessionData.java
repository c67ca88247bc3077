/*
 * Drives the upload of one session that is cached on disk under a session name. The constructor
 * reads the stored check response and the per-recording init responses. start() then either asks
 * the recorder to init a session when no check response was stored, or collects the cached video
 * and analytics keys. Uploads run one at a time in a fixed order: recordings first (a missing
 * record file is rendered before anything is uploaded), then analytics batches. After that the
 * session folder is deleted and the cache manager moves on to the next session. putInitResponse
 * and setSessionConfig save the responses they receive, and putInitResponse re-enters this flow.
 */
package com.cyvazo.sdk.smartlook.analytics;

import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.EventsRequest;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/*
    Helper class to track if there are any cached files that need handling, and handle them
 */
public class CachedSessionData {

    public static final String TAG = "b";

    // holds initResponse for each recording file
    public HashMap<String, InitResponse> initResponses = new HashMap<>();
    /**
     * Null when no stored check response could be read; start() then requests a new session init,
     * and isRecordingAllowed/isAnalyticsAllowed treat null as allowed.
     */
    public CheckResponse sessionConfig;
    /**
     * Set only by putInitResponse from the response's sid, so it stays null for a session restored
     * purely from disk until an init response arrives.
     */
    public String sessionId = null;

    /**
     * Names of cached video and analytics entries; never cleared, so repeated checkRecordSetting
     * calls on the same instance keep adding to the same set.
     */
    public Set<String> recordedKeys = new HashSet<>();
    public String sessionName;
    /**
     * Its processNextSession is called after this session's folder is deleted, which hands control
     * to the next pending cached session.
     */
    public SessionUploadManager cacheManager;

    public CachedSessionData(String sessionName) {
        cacheManager = ServiceLocator.requireCacheHandler();

        this.sessionName = sessionName;
        // Loading here means start() already sees any stored config and init responses.
        loadConfigFiles();
    }

    /*
    Retrieve stored config file check and init responses
     */
    private void loadConfigFiles() {
        Logger.debug(-1, TAG, "loadConfigFiles()");

        // A null result leaves sessionConfig null, which start() treats as having no config yet.
        sessionConfig = (CheckResponse) FileStorage.readJson(FileStorage.getCheckResponseFile(false, sessionName), CheckResponse.class);

        File cacheDir = FileStorage.getConfigDir(true, true, sessionName);

        // Entries whose name ends in "txt" are skipped; each remaining name is used as the key for
        // reading its own init response file.
        File[] useFiles = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.getName().endsWith("txt");
            }
        });
        // File.listFiles returns null when the path is not a readable directory; treating that as
        // length 0 skips the loop instead of failing.
        int length = useFiles == null ? 0 : useFiles.length;
        for (int i = 0; i < length; i++) {
            InitResponse initResponse = (InitResponse) FileStorage.readJson(FileStorage.getInitResponseFile(false, sessionName, useFiles[i].getName()), InitResponse.class);
            Logger.debug(-1, TAG, String.format("Adding initResponses to hash: name=[%s] path=[%s]", useFiles[i].getName(), useFiles[i].getPath()));
            // An unreadable response is not stored, so that key later counts as missing in
            // checkRecordSetting and triggers a fresh init request.
            if(initResponse != null)
                initResponses.put(useFiles[i].getName(), initResponse);
        }
    }

    /*
    Collect the cached video and analytics keys; request a missing init response, or start the upload when all are present
     */
    private void checkRecordSetting() {
        boolean startUpload = true;

        File videoFolder = FileStorage.getVideoFolder(true, false, sessionName);
        if (FileStorage.hasFiles(videoFolder)) {

            File tmpRecDir = FileStorage.getVideoFolder(false, true, sessionName);
            File[] useFiles = tmpRecDir.listFiles();

            int length = useFiles == null ? 0 : useFiles.length;
            for (int i = 0; i < length; i++) {
                Logger.debug(-1, TAG, String.format("Adding video to hash: name=[%s] path=[%s]", useFiles[i].getName(), useFiles[i].getPath()));
                recordedKeys.add(useFiles[i].getName());
            }
        }

        File analyticsFolder = FileStorage.getAnalyticsFolder(true, false, sessionName);
        if (FileStorage.hasFiles(analyticsFolder)) {

            File tmpAnDir = FileStorage.getAnalyticsFolder(true, true, sessionName);
            File[] useFiles = tmpAnDir.listFiles();

            int length = useFiles == null ? 0 : useFiles.length;
            for (int i = 0; i < length; i++) {
                Logger.debug(-1, TAG, String.format("Adding analytics to hash: name=[%s] path=[%s]", useFiles[i].getName(), useFiles[i].getPath()));

                recordedKeys.add(useFiles[i].getName());
            }
        }

        // Stops at the first key with no init response and requests one through
        // startRecordingWithOrder; putInitResponse calls this method again, so missing keys are
        // resolved one per round. Example: keys {1, 2} with a response only for 1 request 2, and
        // once 2 arrives the recheck finds none missing and starts the upload. HashSet order
        // decides which missing key goes first.
        for (String key : recordedKeys) {
            Logger.debug(-1, TAG, String.format("checkRecordSetting(): checking key=[%s]", key));

            if (!initResponses.containsKey(key)) {

                Logger.debug(-1, TAG, String.format("checkRecordSetting(): there is no recording setting for key=[%s] ", key));
                ServiceLocator.requireRecorderApiHandler().startRecordingWithOrder(true, key);

                startUpload = false;
                break;
            }

        }
        // Reached only when every collected key, including the case of no keys at all, has an init
        // response.
        if (startUpload) {
            uploadNextRecording();
        }
    }


    private boolean isRecordingAllowed() {
        // No stored config means no restriction, so cached recordings are still uploaded.
        return sessionConfig == null ? true : sessionConfig.isRecordingAllowed();
    }

    private boolean isAnalyticsAllowed() {
        return sessionConfig == null ? true : sessionConfig.isAnalyticsAllowed();
    }

    public void start() {
        // Without a config nothing more happens on this instance until a later call such as
        // putInitResponse or an upload callback resumes the flow.
        if(sessionConfig == null){
            ServiceLocator.requireRecorderApiHandler().initSession(true);
        } else {
            checkRecordSetting();
        }
    }

    public void uploadNextRecording() {

        boolean alreadyUploading = false;

        // When recording is not allowed or there is no video, the whole video folder is dropped
        // and the flow moves straight on to analytics.
        if (!isRecordingAllowed()  || !FileStorage.hasFiles(FileStorage.getVideoFolder(true, false, sessionName))) {
            deleteRecordingData();
            uploadNextAnalytics();
            return;
        }

        File cacheDir = FileStorage.getVideoFolder(true, true, sessionName);
        File[] listFiles = cacheDir.listFiles();
        int length = listFiles == null ? 0 : listFiles.length;
        // First pass: the first key with no record file is rendered and the method returns, so no
        // upload starts while a render is pending. The key must parse as an int for renderVideo.
        for (int i = 0; i < length; i++) {


            String key = listFiles[i].getName();
            File recordFile = FileStorage.getRecordFile(false, sessionName, key);

            if (!FileStorage.fileExists(recordFile)) {
                ServiceLocator.requireVideoCaptureHandler().renderVideo(sessionName, true, Integer.parseInt(key));
                alreadyUploading = true;
                break;
            }
        }

        if (alreadyUploading)
            return;

        // Second pass: only the first key that already has a record file is uploaded; the upload
        // callbacks in SessionUploadManager call back into this method for the next one.
        for (int i = 0; i < length; i++) {

            String recordingOrder = listFiles[i].getName();

            File recordFile = FileStorage.getRecordFile(false, sessionName, recordingOrder);

            if (FileStorage.fileExists(recordFile)) {
                ServiceLocator.requireUploadApiHandler().uploadRecording(sessionName, true, recordingOrder);
                break;
            }

        }

    }

    /*
    Upload the first non-empty analytics file, or clear the session cache if there is none
     */
    public void uploadNextAnalytics() {

        boolean nothingToUpload = true;

        if (!isAnalyticsAllowed() || !FileStorage.hasFiles(FileStorage.getAnalyticsFolder(true, false, sessionName))) {
            deleteCachedDataAndNotify();
            return;
        }

        File tmpAnDir = FileStorage.getAnalyticsFolder(true, true, sessionName);
        File[] anFiles = tmpAnDir.listFiles();

        int length = anFiles == null ? 0 : anFiles.length;

        // Files with no events are skipped; the first non-empty one is sent as a single batch and
        // the loop stops, so one batch is in flight at a time.
        for (int i = 0; i < length; i++) {

            File saveDir = FileStorage.getAnalyticsFolder(true, true, sessionName, anFiles[i].getName());
            ArrayList<Event> events = FileStorage.readEvents(saveDir);
            if (events.size() > 0) {
                ServiceLocator.requireUploadApiHandler().uploadEventsBatch(saveDir, null, new EventsRequest(events), true, anFiles[i].getName());
                nothingToUpload = false;
                break;
            }
        }
        // No non-empty file was found, so the session is finished and its cache is removed.
        if (nothingToUpload) {
            deleteCachedDataAndNotify();
        }
    }

    public void deleteRecordingData() {
        // Removes the whole video folder, not a single recording.
        FileStorage.deleteFile(FileStorage.getVideoFolder(true, false, sessionName));
    }

    public void deleteCachedDataAndNotify() {
        Logger.debug(-1, TAG, "deleteCachedDataAndNotify()");
        // The folder is deleted before processNextSession, so the next session's handling starts
        // with this session's data gone.
        FileStorage.deleteFile(FileStorage.getSessionFolder(true,false, sessionName));
        cacheManager.processNextSession();
    }


    public CheckResponse getSessionConfig() {
        return sessionConfig;
    }

    public String getSessionIdValue() {
        return sessionId;
    }

    public void setSessionConfig(CheckResponse response) {
        this.sessionConfig = response;

        // The response is also saved to disk, so a later CachedSessionData for this session loads
        // it in loadConfigFiles.
        FileStorage.writeJson(response.toJson(), FileStorage.getCheckResponseFile(true, sessionName));
    }

    public void putInitResponse(InitResponse response, String fileName) {
        this.initResponses.put(fileName, response);
        this.sessionId = response.getSid();

        // Saved under the same file name as its map key, which lets loadConfigFiles restore it
        // later.
        FileStorage.writeJson(response.toJson(), FileStorage.getInitResponseFile(true, sessionName, fileName));

        // Rechecking after each init response either requests the next missing one or starts the
        // upload.
        checkRecordSetting();
    }

    public InitResponse getInitResponse(String filename) {
        return initResponses.get(filename);
    }
}
