package com.cyvazo.sdk.smartlook.analytics.interaction.model;

/**
 * A view the user acted on: its selector, view and screen names and how long the action took.
 */
public final class SelectorEvent {

    public final String id;
    public final String activityName;
    public final String viewName;
    public final String selectorName;
    public final long duration;

    public SelectorEvent(String id, String activityName, String viewName, String selectorName, long duration) {
        this.id = id;
        this.activityName = activityName;
        this.viewName = viewName;
        this.selectorName = selectorName;
        this.duration = duration;
    }

    public final String getId() {
        return id;
    }

    public final String getActivityName() {
        return activityName;
    }

    public final String getViewName() {
        return viewName;
    }

    public final String getSelectorName() {
        return selectorName;
    }

    public final long getDuration() {
        return duration;
    }
}
