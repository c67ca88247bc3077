/*
 * Records a session as still frames: startNewRecording opens a batch, a fixed-rate task on
 * captureExecutor renders the current activity's view roots, saves each frame image and appends a
 * FrameEntry timed from the previous frame, and checkMaxDuration or a screen change rolls over to
 * a new batch. Stopping a batch finishes the session, writes the frame list as text and JSON and
 * queues a session update; renderVideo zips the listed frames with that list and records their
 * total duration. The capture task, recordingExecutor and callers share the atomic fields, with
 * startNewRecording and finishRecording serialized on lock.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorInt;

import com.cyvazo.sdk.smartlook.Config;
import com.cyvazo.sdk.smartlook.analytics.Session;
import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.capture2.ScreenFrameProcessor;
import com.cyvazo.sdk.smartlook.analytics.capture2.Size;
import com.cyvazo.sdk.smartlook.analytics.masking.NativeScreenshotHandler;
import com.cyvazo.sdk.smartlook.analytics.masking.ScreenshotHandler;
import com.cyvazo.sdk.smartlook.analytics.video.task.TaskQueueHandler;
import com.cyvazo.sdk.smartlook.analytics.video.window.WindowTracker;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.json.JsonName;
import com.cyvazo.sdk.smartlook.json.JsonSerializable;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;
import com.cyvazo.sdk.smartlook.sync.RecordingUploader;
import com.cyvazo.sdk.smartlook.util.BitmapUtils;
import com.cyvazo.sdk.smartlook.util.DeviceUtils;
import com.cyvazo.sdk.smartlook.util.ErrorLogger;
import com.cyvazo.sdk.smartlook.util.FileStorage;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.SdkSettings;
import com.cyvazo.sdk.smartlook.util.WindowUtils;
import com.cyvazo.sdk.smartlook.util.helpers.JsonArrayUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public final class VideoCaptureManager {
    public static final Companion Companion = new Companion();
    public static final String TAG = VideoCaptureManager.class.getSimpleName();
    /**
     * How recent, in ms (3,000), a window's WindowTracker time must be for computeWindowVisibility
     * to count the window as changed.
     */
    public static final long FRAME_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(3L);
    /**
     * After 120,000 ms without a saved frame, an idle tick arms skipFrameCount so the following
     * tick captures one frame anyway.
     */
    public static final long IDLE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2L);
    /**
     * Collaborators resolved on first use through the provider singletons; all but the task queue
     * handler come from ServiceLocator.instance.
     */
    public final Lazy tracker$delegate = LazyKt.lazy(TrackingHandlerProvider.INSTANCE);
    public final Lazy uploadApiHandler$delegate = LazyKt.lazy(UploadApiHandlerProvider.INSTANCE);
    public final Lazy ssHandler$delegate = LazyKt.lazy(NativeScreenshotHandlerProvider.INSTANCE);
    public final Lazy sessionHandler$delegate = LazyKt.lazy(SessionHandlerProvider.INSTANCE);
    public final Lazy screenLifecycleHandler$delegate = LazyKt.lazy(ScreenLifecycleHandlerProvider.INSTANCE);
    public final Lazy taskQueueHandler$delegate = LazyKt.lazy(TaskQueueHandlerProvider.INSTANCE);
    /**
     * Runs the fixed-rate capture task; cancelVideoCapture shuts it down with shutdownNow, so
     * captureVideoSequenceIfPossible replaces it whenever it finds it shut down.
     */
    public ScheduledThreadPoolExecutor captureExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Runs startNewRecording for startNewRecordingAsync; calling startNewRecording from the
     * capture task itself would have cancelVideoCapture interrupt that same task.
     */
    public ScheduledThreadPoolExecutor recordingExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Screen name of the open batch; empty when no batch holds frames worth saving, which
     * setupNewBatch checks before saving.
     */
    public AtomicReference<String> currentRecordedScreen = new AtomicReference<>("");
    /**
     * True from captureVideoSequenceIfPossible until cancelVideoCapture; it blocks scheduling a
     * second sequence and makes ticks still queued after a cancel do nothing.
     */
    public final AtomicBoolean isCapturing = new AtomicBoolean(false);
    /**
     * Index of the next frame; it names both the frame file and its FrameEntry, and resets to 0
     * for each batch.
     */
    public AtomicInteger frameCounter = new AtomicInteger(0);
    /**
     * Start of the open batch in ms; 0 means none is open, which makes startNewRecording start a
     * fresh batch instead of applying the recording timeout.
     */
    public AtomicLong batchStartTime = new AtomicLong(0L);
    /**
     * FrameEntry list of the open batch, appended by the capture task and replaced by
     * saveConfiguration and setupNewBatch.
     */
    public ArrayList<FrameEntry> recordedFrames = new ArrayList<>();
    public ArrayList<Future<?>> captureTasks = new ArrayList<>();
    /**
     * Number of capture sequences scheduled since the last cancelVideoCapture; isCapturingVideo
     * reports whether it is nonzero.
     */
    public AtomicInteger activeCaptureCount = new AtomicInteger(0);
    /**
     * Time of the last saved frame; it starts at 0, so the first idle tick already exceeds
     * IDLE_TIMEOUT_MILLIS.
     */
    public AtomicLong lastFrameTime = new AtomicLong(0L);
    /**
     * Frames to capture even when nothing changed; 1 forces one frame, and any value at or below 0
     * means none is pending.
     */
    public final AtomicInteger skipFrameCount = new AtomicInteger(0);
    public String initialScreenName = "";
    /**
     * Latest screen name from setScreenName, read when a batch starts or is kept.
     */
    public AtomicReference<String> screenName = new AtomicReference<>(initialScreenName);
    /**
     * Serializes startNewRecording and finishRecording so batch setup and teardown never
     * interleave.
     */
    public final Object lock = new Object();
    /**
     * Pixel size of the fitted video, set once from the first real or blank frame and published to
     * SdkSettings.
     */
    public int videoWidth;
    public int videoHeight;
    /**
     * Maximum video size from ScreenFrameProcessor, recomputed at each new capture sequence and
     * computed on demand if still null.
     */
    public Size videoSize;
    /**
     * Blank background bitmap from captureBitmap, reused as the frame while capture is paused or
     * sensitive.
     */
    public Bitmap lastBitmap;
    /**
     * Fill color for blank frames; defaults to black.
     */
    @ColorInt
    public int backgroundColor = Color.BLACK;

//  Workers

    private void captureVideoSequenceIfPossible() {
        // Starts one capture sequence unless one is already running or the session is not
        // recording; a batch opened while recording is off therefore collects no frames.
        Logger.log(Log.INFO, TAG, "captureVideoSequenceIfPossible()");

        if (isCapturing.get() || !getSessionHandler().isRecording()) return;

        isCapturing.set(true);

//      Create new executor
        if (this.captureExecutor.isShutdown()) {
            // shutdownNow leaves the old pool unusable, so a fresh one is needed before anything
            // can be scheduled.
            this.captureExecutor = new ScheduledThreadPoolExecutor(2);
        }

//      Obtain video size
        videoSize = ScreenFrameProcessor.instance.computeMaxVideoSize();
        Logger.log(-1, "TAG", "Going to capture new sequence with videoSize: " + videoSize.getWidth() + 'x' + videoSize.getHeight() + ']');

//      Schedule capture task
        activeCaptureCount.incrementAndGet();
        // The task starts at once and repeats every 1000 / frame rate ms, e.g. 200 ms at 5 frames
        // per second; runs of one fixed-rate task never overlap, and a late run only delays the
        // next one. A frame rate of 0 makes the division throw ArithmeticException.
        captureTasks.add(
                captureExecutor.scheduleAtFixedRate(
                        createCaptureTask(),
                        0L,
                        getFrameIntervalMillis(),
                        TimeUnit.MILLISECONDS
                )
        );
    }


    /**
     * Creates task which executes image capture and related operations.
     */
    private Runnable createCaptureTask() {
        // Each tick decides from window visibility whether anything changed, then saves a frame,
        // logs its FrameEntry, checks the batch length and reports the session URL, in that order;
        // the frame is saved before recordFrame advances frameCounter, so file and entry share one
        // index.
        return new Runnable() {
            @Override
            public final void run() {
                // Ticks already queued when cancelVideoCapture clears isCapturing do nothing.
                if (isCapturing.get()) {
                    try {

//                      Check if we should capture this frame
                        List<NativeScreenshotHandler.ViewRoot> viewRoots = getSsHandler().getViewRoots(getSessionHandler().getCurrentActivity());
                        boolean[] visibility;
                        // On supported devices from API 24 each root gets a flag from its window's
                        // last visible time; toWindowList keeps null slots so the flags stay
                        // aligned with viewRoots by index.
                        if (DeviceUtils.INSTANCE.isDeviceSupported(Config.INSTANCE.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            visibility = computeWindowVisibility(toWindowList(viewRoots));
                        } else {
//                          Without window tracking every root counts as changed
                            Collection<Boolean> changes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(viewRoots, 10));
                            for (NativeScreenshotHandler.ViewRoot viewRoot : viewRoots) {
                                changes.add(Boolean.TRUE);
                            }
                            visibility = CollectionsKt.toBooleanArray(changes);
                        }

                        boolean anyChanged = false;
                        for (boolean visible : visibility) {
                            if (visible) {
                                anyChanged = true;
                                break;
                            }
                        }

                        // With nothing changed and no forced frame pending the tick is skipped;
                        // after a long idle it only arms skipFrameCount, so the forced frame is
                        // taken by the next tick, which sees the count at 1.
                        if (!anyChanged && skipFrameCount.get() <= 0) {
                            if (System.currentTimeMillis() - lastFrameTime.get() > IDLE_TIMEOUT_MILLIS) {
                                Logger.log(Log.INFO, "VIDEO_FRAME", "Force frame capture on long idle.");
                                skipFrameCount.set(1);
                                return;
                            }
                            Logger.log(Log.INFO, "VIDEO_FRAME", "App is idle -> do not catch new frame.");
                            return;
                        }
                        Logger.log(Log.INFO, "VIDEO_FRAME", "Should capture new frame.");

                        // Skips the tick while another render is in progress, leaving frame
                        // counters and times untouched.
                        if (ScreenshotHandler.Companion.isRendering()) return;
//                      Capture & store frame
                        captureFrameAndStoreIt(viewRoots, visibility);
                        recordFrame();
                        checkMaxDuration();
                        reportSessionUrl();

//                      Update frame time
                        lastFrameTime.set(System.currentTimeMillis());
//                      Decrement frame skip count
                        skipFrameCount.set(skipFrameCount.get() - 1);
                    } catch (Exception exception) {
                        // Exceptions are logged and not rethrown, because an executor never runs a
                        // fixed-rate task again once it has thrown.
                        ErrorLogger.logError(Log.INFO, TAG, exception);
                    }
                }
            }
        };
    }

    /**
     * Add frame to list with time
     */
    private void recordFrame() {
        // Duration is measured from batch start for the first entry and from the previous entry's
        // generalTime afterwards: batch start 10,000 and frames at 10,200 and 10,700 give 200 and
        // 500.
        long currentTime = System.currentTimeMillis();
        if (this.recordedFrames.isEmpty()) {
            recordedFrames.add(new FrameEntry(this.frameCounter.get(), currentTime - this.batchStartTime.get(), currentTime));
        } else {
            recordedFrames.add(new FrameEntry(this.frameCounter.get(),
                    currentTime - this.recordedFrames.get(CollectionsKt.getLastIndex(this.recordedFrames)).getGeneralTime(),
                    currentTime));
        }
        // Advanced after the entry so the next frame file and entry use the next index.
        this.frameCounter.incrementAndGet();
    }

    private long getFrameIntervalMillis() {
        // Whole ms per frame with integer division: 3 frames per second gives 333.
        return 1000L / SdkSettings.getFrameRate();
    }

    private void checkMaxDuration() {
        CheckResponse.SDKOptions sdkOptions = SdkSettings.INSTANCE.getSdkOptions();
        // The server's max record duration is used only within the config's min and max bounds;
        // missing options or an out-of-range value fall back to the default.
        Long maxDuration = sdkOptions != null ? (long) sdkOptions.getMaxRecordDuration() : null;
        if (maxDuration == null || maxDuration < Config.INSTANCE.getMinRecordDuration() || maxDuration > Config.INSTANCE.getMaxRecordDuration()) {
            maxDuration = Config.INSTANCE.getDefaultRecordDuration();
        }
        // Once the open batch exceeds that many ms, a forced rollover is requested on
        // recordingExecutor; startNewRecording still keeps the batch if it is younger than the
        // recording timeout.
        if (System.currentTimeMillis() - batchStartTime.get() > maxDuration) {
            startNewRecordingAsync(true);
        }
    }

    private void reportSessionUrl() {
        // When the flag is set and the init response carries a play URL, the URL is passed by
        // reflection to a static setString(String, String) of the class named below; if that class
        // or method is absent the exception is only logged.
        if (SdkSettings.INSTANCE.isCrashlyticsEnabled()) {
            InitResponse response = SdkSettings.getInitResponse();
            String sessionUrl = response != null ? response.getPlayUrl() : null;
            if (sessionUrl != null) {
                try {
                    Class<?> clazz = Class.forName("com.crashlytics.android.Crashlytics");
                    Method setStringMethod = clazz.getMethod("setString", String.class, String.class);
                    InitResponse initResponse = SdkSettings.getInitResponse();

                    setStringMethod.invoke(null, "Smartlook session URL: ", initResponse.getPlayUrl());
                } catch (Exception exception) {
                    ErrorLogger.logError(-1, TAG, exception);
                }
            }
        }
    }

    /**
     * Makes a blank bitmap of videoSize in backgroundColor and keeps it as lastBitmap; on the
     * first call that finds either dimension 0 it fixes videoWidth and videoHeight to the fitted
     * size and publishes that size.
     */
    public final Bitmap captureBitmap() {
        if (videoSize == null) {
            videoSize = ScreenFrameProcessor.instance.computeMaxVideoSize();
        }
        lastBitmap = BitmapUtils.INSTANCE.createBitmap(videoSize.getWidth(), videoSize.getHeight(), backgroundColor);
        Size fittedVideoSize = ScreenFrameProcessor.instance.fitVideoSize(videoSize, lastBitmap);

        if (videoHeight == 0 || videoWidth == 0) {
            videoWidth = fittedVideoSize.getWidth();
            videoHeight = fittedVideoSize.getHeight();
            SdkSettings.INSTANCE.setVideoSize(fittedVideoSize);
        }

        return lastBitmap;
    }

    public final void setBackgroundColor(@ColorInt int color) {
        this.backgroundColor = color;
    }

    private Bitmap getFrameBitmap(List<NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] viewRootsVisibility) throws Exception {
        // A real frame is rendered only when the lifecycle handler is not paused and the recording
        // settings say sensitive is exactly false; missing settings or a null flag fall back to
        // the blank frame.
        if (!getScreenLifecycleHandler().getPaused().get()) {
            CheckResponse.RecordingSettings recordingSettings = SdkSettings.INSTANCE.getRecordingSettings();
            if (Boolean.FALSE.equals(recordingSettings != null ? recordingSettings.getSensitive() : null)) {
                return captureFrame(viewRoots, viewRootsVisibility, getSessionHandler().getSessionIndex());
            }
        }
//      Application not running in foreground or record is sensitive.
        Bitmap frameBitmap = this.lastBitmap;
        return frameBitmap == null ? captureBitmap() : frameBitmap;
    }

    private void captureFrameAndStoreIt(List<NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] viewRootsVisibility) throws Exception {
        FileStorage storage = FileStorage.INSTANCE;
        String sessionName = getSessionHandler().getSessionName();
        // The file is chosen by session name, session event count and the current frameCounter,
        // which recordFrame advances only after this save; the bitmap is written at quality 100.
        File frameFile = storage.getFrameFile(true, sessionName, getSessionHandler().getSessionEventCount(), frameCounter.get());

        Logger.log(-1, TAG, String.format("captureFrameAndStoreIt(): path=[%s]", frameFile.getPath()));
        FileStorage.INSTANCE.saveBitmap(getFrameBitmap(viewRoots, viewRootsVisibility), 100, frameFile);
    }

    /**
     * Flags a window as changed if WindowTracker has no time for it or its time is less than
     * FRAME_WAIT_MILLIS old: with now at 10,000, times 8,500 and 6,000 give true and false.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean[] computeWindowVisibility(List<? extends Window> windows) {
        long now = System.currentTimeMillis();
        Collection<Boolean> changes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(windows, 10));
        for (Window window : windows) {
            Long lastVisibleTime = WindowTracker.Companion.getLastVisibleTime(window);
            changes.add(lastVisibleTime == null || now - lastVisibleTime < FRAME_WAIT_MILLIS);
        }
        return CollectionsKt.toBooleanArray(changes);
    }

    private List<Window> toWindowList(List<? extends NativeScreenshotHandler.ViewRoot> rootsToUse) {
        // Maps each root to its window at the same index, so the flags computeWindowVisibility
        // returns line up with viewRoots.
        List<Window> windows = new ArrayList<>();
        for (NativeScreenshotHandler.ViewRoot rootView : rootsToUse) {
            Window window = WindowUtils.getWindow(rootView.view);
            if (window != null) {
                windows.add(window);
            } else {
//              Add placeholder window to have same sizes
                windows.add(null);
            }
        }
        return windows;
    }

    public final void cancelVideoCapture() {
        // Stops capture and restarts the batch clock; isCapturing, frameCounter and batchStartTime
        // are reset even if the executor was already shut down.
        Logger.log(Log.INFO, TAG, "cancelVideoCapture()");

        if (!this.captureExecutor.isShutdown()) {
            this.captureExecutor.shutdownNow();
            Iterator iterator = this.captureTasks.iterator();
            while (iterator.hasNext()) {
                ((Future) iterator.next()).cancel(true);
            }
            // Cleared only here, so isCapturingVideo turns false only after a cancel.
            this.activeCaptureCount.set(0);

            this.captureTasks = new ArrayList<>();
        }

        isCapturing.set(false);
        frameCounter.set(0);
        // batchStartTime becomes now rather than 0, so startNewRecording applies the recording
        // timeout to it; finishRecording sets 0 afterwards to avoid that.
        batchStartTime.set(System.currentTimeMillis());
    }

    public final boolean isCapturingVideo() {
        return activeCaptureCount.get() != 0;
    }

    private void saveConfiguration(String sessionKey) {

        // Takes the frame list of the batch and swaps in an empty one, so the next batch starts
        // its own list.
        ArrayList<FrameEntry> frameList = new ArrayList<>(this.recordedFrames);
        this.recordedFrames = new ArrayList<>();

        String frameContent = "";
        for (FrameEntry frame : frameList) {
            // Each entry becomes a fileName line and a duration line in seconds: 3.jpg with 500 ms
            // gives fileName '3.jpg' and duration 0.5.
            frameContent = frameContent + "\nfileName '" + frame.getFileName() + "'\n" + "duration " + frame.getDuration() / 1000.0F + " \n";
        }
        Session session = getSessionHandler().getSessionByKey(sessionKey);
        // The text and JSON files take index frameCount - 1 of the session, as left by
        // session.finish just before in stopVideoCaptureAndCreateVideo.
        int configIndex = session.getFrameCount() - 1;
        FileStorage.writeText(frameContent, FileStorage.INSTANCE.getConfigFile(true, sessionKey, configIndex));
        FileStorage.writeJson(
                JsonArrayUtils.toJsonArray(frameList),
                FileStorage.getConfigJsonPath(true, sessionKey, configIndex)
        );
    }

    public final void removeSessionFiles(String sessionKey) {
        // Deletes the whole session directory for this key.
        String sessionDirPath = FileStorage.getSessionPath(true, false, sessionKey);
        FileStorage.delete(sessionDirPath);
    }

    public final void removeSessionFrame(String sessionKey, int frameIndex) {
        // Deletes the path for one recording index under the session directory.
        String frameFilePath = FileStorage.getSessionPath(true, false, sessionKey, String.valueOf(frameIndex));
        FileStorage.delete(frameFilePath);
    }

    public final void finishSession(String sessionKey, boolean hasEvents, int frameCount) {
        // Without a render the recording's files are deleted and the uploader drops its files;
        // otherwise the session decides between uploading this recording and removing the whole
        // session, and it may do neither.
        if (!hasEvents) {
            removeSessionFrame(sessionKey, frameCount);
            getUploadApiHandler().deleteSessionFiles(sessionKey);
        } else if (getSessionHandler().getSessionByKey(sessionKey).shouldUpdateSessionEvent(frameCount)) {
            updateSessionEvent(sessionKey, frameCount);
        } else if (getSessionHandler().getSessionByKey(sessionKey).shouldRemoveSession(frameCount)) {
            removeSessionFiles(sessionKey);
            getUploadApiHandler().deleteSessionFiles(sessionKey);
        }
    }

    public final void updateSessionState(String sessionKey, boolean hasEvents, int frameCount) {
        // Queues the update on the task queue handler rather than acting now.
        getTaskQueueHandler().enqueueSessionUpdate(sessionKey, hasEvents, frameCount);
    }

    private void updateSessionEvent(String sessionKey, int frameCount) {
        // Uploads the given recording index as a live recording; renderVideo passes true here for
        // cached ones.
        getUploadApiHandler().uploadRecording(sessionKey, false, String.valueOf(frameCount));
    }

    public final void startNewRecordingAsync(final boolean forceNewBatch) {
        // The lock in startNewRecording orders this against other batch changes even though the
        // pool has two threads.
        recordingExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                VideoCaptureManager.this.startNewRecording(forceNewBatch);
            }
        });
    }

    public final void startNewRecording(boolean forceNewBatch) {
        // Opens a batch if none is open, keeps the batch and only updates its screen while it is
        // younger than the recording timeout, and otherwise rolls over to a new batch and starts
        // capture; with a 5,000 ms timeout, a call 3,000 ms into a batch keeps it even when
        // forceNewBatch is true.
        synchronized (this.lock) {
            Logger.log(Log.INFO, TAG, "startNewRecording(): currentRecordedScreen=[" + currentRecordedScreen.get() + "] screenName=[" + screenName.get() + "]");

            if (batchStartTime.get() == 0L) {
                batchStartTime.set(System.currentTimeMillis());
            } else if (System.currentTimeMillis() - batchStartTime.get() < Config.INSTANCE.getRecordingTimeout()) {
                keepSameBatch(screenName.get());
                return;
            }

            setupNewBatch(screenName.get(), forceNewBatch);
            captureVideoSequenceIfPossible();
        }
    }

    public final void stopVideoCaptureAndCreateVideo(boolean handleCrash, String sessionKey, boolean isFinal) {
        Logger.log(Log.INFO, TAG, String.format("stopVideoCaptureAndCreateVideo(): handleCrash=[%b] sessionKey=[%s] isFinal=[%b]", handleCrash, sessionKey, isFinal));

        // Capture is cancelled first so no frame joins the list while it is being saved.
        cancelVideoCapture();

        // A ready session is finished with the screen size (0 when unknown), gets its frame list
        // written and, outside crash handling, an update queued for its last recording index; a
        // session that is not ready loses its files.
        if (getSessionHandler().getSessionByKey(sessionKey).isReadyToSave()) {
            if (!isFinal) {
                // Pending events are flushed only for non-final stops.
                getTracker().flush(isFinal, handleCrash, sessionKey);
            }

            Logger.log(Log.INFO, TAG, "stopVideoCaptureAndCreateVideo(): going to save record");
            Session session = getSessionHandler().getSessionByKey(sessionKey);
            Point screenSize = getScreenLifecycleHandler().getScreenSize();
            float screenWidth = screenSize != null ? screenSize.x : 0.0F;
            Point screenSizeForHeight = getScreenLifecycleHandler().getScreenSize();
            session.finish(isFinal, screenWidth, screenSizeForHeight != null ? screenSizeForHeight.y : 0.0F);

            Logger.log(Log.INFO, TAG, "stopVideoCaptureAndCreateVideo(): going to write configuration");
            saveConfiguration(sessionKey);

            if (!handleCrash) {
                TaskQueueHandler taskHandler = getTaskQueueHandler();
                Session cachedSession = getSessionHandler().getSessionByKey(sessionKey);
                // frameCount - 1 is the index saveConfiguration just wrote, queued with hasEvents
                // false.
                taskHandler.enqueueSessionUpdate(sessionKey, false, cachedSession.getFrameCount() - 1);
            }
        } else {
            removeSessionFiles(sessionKey);
        }
    }

    /** The session closed: its last recording is closed, and the next session starts a new one. */
    public final void finishRecording(boolean handleCrash, String sessionKey, boolean isFinal) {
        // Holding lock keeps a new batch from starting mid-stop; resetting batchStartTime to 0 and
        // the screen to empty makes the next startNewRecording open a fresh batch without saving
        // this one again.
        synchronized (this.lock) {
            stopVideoCaptureAndCreateVideo(handleCrash, sessionKey, isFinal);
            batchStartTime.set(0L);
            currentRecordedScreen.set("");
        }
    }

    /**
     * Turns the frames of the session's recording with this index into the recording that is
     * uploaded, with its length in ms beside it. The platform's video encoder does not run here, so
     * the recording is what the frame list describes: the frames as JPEG images and their list
     * ("fileName 'N.jpg'" and "duration SECONDS" lines, as ffmpeg's concat demuxer reads them), in
     * one zip file; the recording's record moves beside it. A recording of an earlier run is then
     * uploaded through the cache (without frames or record it is dropped and the cache goes on); a
     * live one is finished, and without them dropped.
     */
    public final void renderVideo(String sessionKey, boolean fromCache, int index) {
        // The recording's files are named by this index as text.
        String recordingOrder = String.valueOf(index);
        boolean rendered = false;
        String frameListJson = FileStorage.readText(FileStorage.getConfigJsonPath(false, sessionKey, index));
        File closedRecord = FileStorage.getClosedRecordFile(false, sessionKey, recordingOrder);
        // Both the JSON frame list and the closed record must exist; otherwise nothing is zipped
        // and rendered stays false.
        if (frameListJson != null && closedRecord.isFile()) {
            try {
                List<FrameEntry> frames = FrameEntry.fromJsonArray(new JSONArray(frameListJson));
                File frameDir = FileStorage.getFrameFile(false, sessionKey, index, 0).getParentFile();
                String frameList = FileStorage.readText(FileStorage.getConfigFile(false, sessionKey, index));
                // An empty list or a missing text list also leaves rendered false, so no zip or
                // duration file is written.
                if (!frames.isEmpty() && frameList != null) {
                    long duration = 0L;
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FileStorage.getVideoFile(true, sessionKey, recordingOrder)))) {
                        // frames.txt holds the text list, followed by one entry per listed frame
                        // file that exists.
                        zip.putNextEntry(new ZipEntry("frames.txt"));
                        zip.write(frameList.getBytes(StandardCharsets.UTF_8));
                        for (FrameEntry frame : frames) {
                            // a frame listed by a capture still running when its recording closed was saved with the next one
                            File frameFile = new File(frameDir, frame.getFileName());
                            if (!frameFile.isFile()) {
                                continue;
                            }
                            zip.putNextEntry(new ZipEntry(frame.getFileName()));
                            Files.copy(frameFile.toPath(), zip);
                            // Only frames put in the zip count: durations 200, 500 and 300 with
                            // the middle file missing give 500.
                            duration += frame.getDuration();
                        }
                    }
                    FileStorage.writeText(String.valueOf(duration), FileStorage.getDurationFile(true, sessionKey, recordingOrder));
                    // rendered becomes true only if moving the closed record succeeds; a failed
                    // rename or any exception above keeps it false, which deletes the closed
                    // record below.
                    rendered = closedRecord.renameTo(FileStorage.getRecordFile(true, sessionKey, recordingOrder));
                }
            } catch (Exception exception) {
                ErrorLogger.logError(Log.INFO, TAG, exception);
            }
        }
        if (!rendered) {
            FileStorage.deleteFile(closedRecord);
        }
        if (fromCache && rendered) {
            getUploadApiHandler().uploadRecording(sessionKey, true, recordingOrder);
        } else if (fromCache) {
            removeSessionFrame(sessionKey, index);
            ServiceLocator.requireCacheHandler().onRecordingDataUploaded(false);
        } else {
            // Live recordings pass rendered to finishSession as hasEvents, so an unrendered one
            // has its frame files deleted there.
            finishSession(sessionKey, rendered, index);
        }
    }

    public final void setScreenName(String screenName) {
        this.screenName.set(screenName);
    }

    private void setupNewBatch(String screenName, boolean forceNewBatch) {
        // Always cancels capture and restarts the frame index and batch clock, but saves the open
        // batch only when a screen is recorded and either the new name differs or forceNewBatch is
        // set: with Home recorded, Home without force keeps going, while Settings or a force saves
        // it; with an empty screen nothing is saved.
        Logger.log(Log.INFO, TAG, "setupNewBatch(): screenName=[" + screenName + "] forceNewBatch=[" + forceNewBatch + "]");

        cancelVideoCapture();
        long newBatchStart = System.currentTimeMillis();
        frameCounter.set(0);
        batchStartTime.set(newBatchStart);
        if ((!"".equals(currentRecordedScreen.get()) && !currentRecordedScreen.get().equals(screenName)) ||
                (forceNewBatch && !"".equals(currentRecordedScreen.get()))) {
            Logger.log(Log.INFO, TAG, "setupNewBatch(): stop video capture and create video");
            String sessionName = getSessionHandler().getSessionName();
            // The stop uses the session's current name as key and runs as non-final, outside crash
            // handling.
            stopVideoCaptureAndCreateVideo(false, sessionName, false);
        }
        getSessionHandler().setSessionTimestamp(newBatchStart);
        // Frames not saved above are dropped here.
        recordedFrames = new ArrayList<>();

        currentRecordedScreen.set(screenName);
    }

    private Bitmap captureFrame(List<NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] viewRootsVisibility, int orientation) throws Exception {
        Bitmap resultBitmap;
        // Renders the view roots with the visibility flags and the session's ignored and tracked
        // views and ignored classes, rotates the result, and fixes the video size from the first
        // frame if none is set yet.
        long startTime = System.currentTimeMillis();

        ScreenshotHandler screenshotHandler = ScreenshotHandler.Companion.createHandler();
        List<WeakReference<View>> blacklistedViews = getSessionHandler().getIgnoredViews();
        List<WeakReference<View>> whitelistedViews = getSessionHandler().getTrackedViews();
        List blacklistedClasses = getSessionHandler().getIgnoredClasses();
        resultBitmap = screenshotHandler.render(viewRoots, viewRootsVisibility,
                blacklistedViews,
                whitelistedViews,
                blacklistedClasses
        );

        Logger.logInfo(Log.INFO, TAG, "[PERFORMANCE] Frame capture took: " + (System.currentTimeMillis() - startTime));

//      Apply orientation
        resultBitmap = ScreenFrameProcessor.instance.rotateFrame(resultBitmap, orientation);

//      Compute video size
        if (videoSize == null) {
            videoSize = ScreenFrameProcessor.instance.computeMaxVideoSize();
        }

//      Fit video size to the frame
        Size fittedVideoSize = ScreenFrameProcessor.instance.fitVideoSize(videoSize, resultBitmap);

        if (videoHeight == 0 || videoWidth == 0) {
            videoWidth = fittedVideoSize.getWidth();
            videoHeight = fittedVideoSize.getHeight();
            SdkSettings.INSTANCE.setVideoSize(fittedVideoSize);
        }
        return resultBitmap;
    }

    private void keepSameBatch(String screenName) {
        // Keeps capture and frames running and only renames the batch's screen.
        Logger.log(Log.INFO, TAG, "keepSameBatch(): screenName=[" + screenName + "]");
        // Same batch
        currentRecordedScreen.set(screenName);
    }

    private EventTracker getTracker() {
        // Each getter resolves its collaborator on first call and returns that same instance
        // afterwards.
        return (EventTracker) tracker$delegate.getValue();
    }

    private RecordingUploader getUploadApiHandler() {
        return (RecordingUploader) uploadApiHandler$delegate.getValue();
    }

    private NativeScreenshotHandler getSsHandler() {
        return (NativeScreenshotHandler) ssHandler$delegate.getValue();
    }

    private SessionTracker getSessionHandler() {
        return (SessionTracker) sessionHandler$delegate.getValue();
    }

    private ScreenLifecycleHandler getScreenLifecycleHandler() {
        return (ScreenLifecycleHandler) screenLifecycleHandler$delegate.getValue();
    }

    private TaskQueueHandler getTaskQueueHandler() {
        return (TaskQueueHandler) taskQueueHandler$delegate.getValue();
    }

//    PROPS

    public final int getVideoHeight() {
        return videoHeight;
    }

    public final void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public final int getVideoWidth() {
        return videoWidth;
    }

    public final void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final AtomicLong getBatchStartTime() {
        return batchStartTime;
    }

    public final void setBatchStartTime(AtomicLong batchStartTime) {
        // Replaces the holder itself; code that kept the old AtomicLong from getBatchStartTime no
        // longer sees this manager's updates.
        this.batchStartTime = batchStartTime;
    }

    /**
     * One saved frame: its file name in the recording's frame directory, ms since the previous
     * frame or batch start, and the wall-clock ms it was recorded, serialized under the keys
     * fileName, duration and generalTime.
     */
    public static final class FrameEntry implements JsonSerializable {
        public static final Companion Companion = new Companion();
        /**
         * Descriptors for the same three keys, returned by Companion.getDescriptors.
         */
        public static final List<JsonName> fieldDescriptors = CollectionsKt.listOf(new JsonName[]{new JsonName("fileName", false),
                new JsonName("duration", false),
                new JsonName("generalTime", false)});

        public String fileName;
        public long duration;
        public long generalTime;

        public FrameEntry(String fileName, long duration, long generalTime) {
            this.fileName = fileName;
            this.duration = duration;
            this.generalTime = generalTime;
        }

        public final String getFileName() {
            return this.fileName;
        }

        public final long getDuration() {
            return this.duration;
        }

        public final long getGeneralTime() {
            return this.generalTime;
        }

        @Override
        public final JSONObject toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fileName", this.fileName);
                jsonObject.put("duration", this.duration);
                jsonObject.put("generalTime", this.generalTime);
                return jsonObject;
            } catch (Throwable throwable) {
                // A JSONException from put leaves unchanged, without a throws clause.
                throw rethrow(throwable);
            }
        }

        public final void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public final void setGeneralTime(long generalTime) {
            this.generalTime = generalTime;
        }

        public FrameEntry(int frameIndex, long duration, long generalTime) {
            // Frame index 7 gives file name 7.jpg, the name renderVideo looks up in the frame
            // directory.
            this(frameIndex + ".jpg", duration, generalTime);
        }

        public final void setDuration(long duration) {
            this.duration = duration;
        }

        public static final List<FrameEntry> fromJsonArray(JSONArray json) {
            return Companion.parseFrameEntries(json);
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is erased, so the original throwable leaves unchanged; the method never
            // returns, and callers write throw before it only to end the flow.
            throw (T) thrown;
        }

        /**
         * Deserializer for FrameEntry; single JSON objects go through parseFrameEntry.
         */
        public static final class Companion implements JsonDeserializer {

            public Companion() {
            }

            public final FrameEntry fromJsonString(String json) {
                return (FrameEntry) JsonDeserializer.JsonDeserializerHelper.fromNullableJson(this, json);
            }

            @Override
            public final Object fromJson(String json) {
                return fromJsonString(json);
            }

            public final List<JsonName> getDescriptors() {
                return FrameEntry.fieldDescriptors;
            }

            @Override
            public final Object fromJson(JSONObject json) {
                return parseFrameEntry(json);
            }

            public final FrameEntry parseFrameEntry(JSONObject json) {
                try {
                    // All three keys are required; getString and getLong throw JSONException on a
                    // missing or mismatched value, which is rethrown unchanged.
                    String fileName = json.getString("fileName");
                    long duration = json.getLong("duration");
                    long generalTime = json.getLong("generalTime");
                    return new FrameEntry(fileName, duration, generalTime);
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }

            public final List<FrameEntry> parseFrameEntries(JSONArray json) {
                // Parses the objects in array order, so the first bad entry fails the whole list.
                Iterable jsonObjects = JsonArrayUtils.toJsonObjectList(json);
                ArrayList<FrameEntry> frameEntries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(jsonObjects, 10));

                for (JSONObject it : (Iterable<JSONObject>) jsonObjects) {
                    frameEntries.add(FrameEntry.Companion.parseFrameEntry(it));
                }

                return frameEntries;
            }

            // Rethrows checked exceptions without declaring them
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }

}
