package com.cyvazo.sdk.smartlook.analytics.video.task;

import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns closed recordings into videos one after another, on its own thread, so that capture goes
 * on meanwhile.
 */
public final class TaskQueueHandler {

    /**
     * A single thread, so renders run one at a time in the order they were enqueued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Renders the recording with this index of the session; one from an earlier run is uploaded through the cache. */
    public final void enqueueSessionUpdate(final String sessionKey, final boolean fromCache, final int index) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The handler is looked up when the task runs, not when it is queued.
                ServiceLocator.requireVideoCaptureHandler().renderVideo(sessionKey, fromCache, index);
            }
        });
    }
}
