package com.cyvazo.sdk.smartlook.analytics.battery;

/**
 * Time range tagged with whether the device was charging for its whole span.
 */
public final class FlaggedTimeRange extends TimeRange {

    /**
     * Represents whether device was charging or discharging during given time range.
     */
    public final boolean charging;

    public FlaggedTimeRange(long startTime, long endTime, boolean isCharging) {
        super(startTime, endTime);
        this.charging = isCharging;
    }

    public final boolean getCharging() {
        return charging;
    }
}
