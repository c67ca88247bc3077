package app.core;

/**
 * The data views of the Galsafen tab.
 */
public enum DataType {
    /**
     * GalsafenFragment.currentTab holds one of these as the view to reopen.
     */
    GESTURES, SIGNALS, PRESSURE, CUBE
}
