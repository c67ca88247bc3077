/*
 * Measures how long a session has run and how much of that time was spent between resume and
 * pause. All state lives in SdkSettings.INSTANCE rather than in the tracker, so every TimeTracker
 * shares it. Call start first, then pair each resume with a pause. getTimeInfo reads the stored
 * values and adds any interval that is still open.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.util.SdkSettings;

public final class TimeTracker {

    /**
     * Immutable pair of durations in milliseconds, built from differences of
     * System.currentTimeMillis.
     */
    public static final class TimeInfo {

        public final long durationTotal;
        public final long durationInForeground;

        public TimeInfo(long durationTotal, long durationInForeground) {
            this.durationTotal = durationTotal;
            this.durationInForeground = durationInForeground;
        }

        public final long getDurationTotal() {
            return durationTotal;
        }

        public final long getDurationInForeground() {
            return durationInForeground;
        }

        /**
         * Each mask bit keeps the existing value instead of the given one: bit 1 keeps the total
         * and bit 2 keeps the foreground time. The marker argument is not read. Example: mask 1
         * with arguments (5, 7) gives copy(timeInfo.durationTotal, 7).
         */
        public static TimeInfo copy$default(TimeInfo timeInfo, long durationTotal, long durationInForeground, int mask, Object marker) {
            return timeInfo.copy((mask & 1) != 0 ? timeInfo.durationTotal : durationTotal,
                    (mask & 2) != 0 ? timeInfo.durationInForeground : durationInForeground);
        }

        public final TimeInfo copy(long durationTotal, long durationInForeground) {
            return new TimeInfo(durationTotal, durationInForeground);
        }

        public final long component1() {
            return durationTotal;
        }

        public final long component2() {
            return durationInForeground;
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof TimeInfo) {
                    TimeInfo timeInfo = (TimeInfo) other;
                    if (durationTotal == timeInfo.durationTotal && durationInForeground == timeInfo.durationInForeground) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Folds each long's high and low halves together with XOR, then combines them as total
            // times 31 plus foreground. Equal instances therefore hash alike.
            return (int) (durationTotal ^ durationTotal >>> 32) * 31
                    + (int) (durationInForeground >>> 32 ^ durationInForeground);
        }

        @Override
        public final String toString() {
            return "TimeInfo(durationTotal=" + durationTotal + ", durationInForeground=" + durationInForeground + ")";
        }
    }

    public final void start() {
        // Clears the foreground start and the accumulated time, so any interval left open from an
        // earlier session is discarded. Foreground time is not counted again until resume is
        // called.
        SdkSettings.INSTANCE.setStartTime(System.currentTimeMillis());
        SdkSettings.INSTANCE.clearForegroundStartTime();
        SdkSettings.INSTANCE.clearAccumulatedDuration();
    }

    public final void pause() {
        Long foregroundStartTimeObj = SdkSettings.INSTANCE.getForegroundStartTime();
        // Without an open interval this does nothing, so a second pause adds no time. Example:
        // 10000 accumulated, resumed at 5000 and paused at 8000, stores 13000.
        if (foregroundStartTimeObj != null) {
            long foregroundStartTime = foregroundStartTimeObj;
            long accumulatedDuration = 0;
            Long accumulatedDurationObj = SdkSettings.INSTANCE.getAccumulatedDuration();
            if (accumulatedDurationObj != null) {
                accumulatedDuration = accumulatedDurationObj;
            }

            SdkSettings.INSTANCE.setAccumulatedDuration(accumulatedDuration + (System.currentTimeMillis() - foregroundStartTime));
            SdkSettings.INSTANCE.clearForegroundStartTime();
        }
    }

    public final void resume() {
        // Overwrites any open start, so a second resume without a pause restarts the interval and
        // drops the time since the first resume.
        SdkSettings.INSTANCE.setForegroundStartTime(System.currentTimeMillis());
    }

    /**
     * Returns null until start() has stored a start time. The second value is the time counted
     * between resume and pause, including any interval still open.
     */
    public final TimeInfo getTimeInfo() {
        // The foreground time is computed even when no start time exists; it is used only if one
        // does.
        long foregroundDuration = 0;
        Long accumulatedDurationObj = SdkSettings.INSTANCE.getAccumulatedDuration();
        if (accumulatedDurationObj != null) {
            foregroundDuration = accumulatedDurationObj;
        }
        Long foregroundStartTimeObj = SdkSettings.INSTANCE.getForegroundStartTime();
        if (foregroundStartTimeObj != null) {
            foregroundDuration = foregroundDuration + (System.currentTimeMillis() - foregroundStartTimeObj);
        }

        TimeInfo timeInfo = null;
        // The total is measured from its own clock reading, taken slightly after the one used for
        // the open foreground interval.
        long now = System.currentTimeMillis();
        Long startTimeObj = SdkSettings.INSTANCE.getStartTime();
        if (startTimeObj != null) {
            long totalDuration = now - startTimeObj;
            // Example: started 60000 ms ago with 45000 ms counted between resume and pause gives
            // TimeInfo(60000, 45000).
            timeInfo = new TimeInfo(totalDuration, foregroundDuration);
        }

        return timeInfo;
    }
}
