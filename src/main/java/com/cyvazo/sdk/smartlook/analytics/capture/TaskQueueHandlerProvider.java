/*
 * Unlike the sibling providers, creates a fresh TaskQueueHandler on each call instead of asking
 * ServiceLocator; the lazy delegate calls it once, so each VideoCaptureManager gets its own queue.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.video.task.TaskQueueHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TaskQueueHandlerProvider extends Lambda<TaskQueueHandler> implements Function0<TaskQueueHandler> {
    public static final TaskQueueHandlerProvider INSTANCE = new TaskQueueHandlerProvider();

    public final TaskQueueHandler provide() {
        return new TaskQueueHandler();
    }

    @Override
    public final TaskQueueHandler invoke() {
        return this.provide();
    }

    public TaskQueueHandlerProvider() {
        super(0);
    }
}
