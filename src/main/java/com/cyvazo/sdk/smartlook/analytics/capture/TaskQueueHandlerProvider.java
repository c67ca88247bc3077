package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.analytics.video.task.TaskQueueHandler;

import h.j.c.g;

public final class TaskQueueHandlerProvider extends g implements h.j.b.a_2<TaskQueueHandler> {
    public static final TaskQueueHandlerProvider INSTANCE = new TaskQueueHandlerProvider();

    public final TaskQueueHandler provide() {
        // Returns a new queue handler on every call instead of taking one from the service
        // locator.
        return new TaskQueueHandler();
    }

    @Override
    public final Object invoke() {
        return this.provide();
    }

    public TaskQueueHandlerProvider() {
        super(0);
    }
}
