/*
 * Immutable start and end times with no ordering check between them; FlaggedTimeRange extends it
 * with a charging flag.
 */
package com.cyvazo.sdk.smartlook.analytics.battery;

public class TimeRange {

    public final long startTime;
    public final long endTime;

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }
}
