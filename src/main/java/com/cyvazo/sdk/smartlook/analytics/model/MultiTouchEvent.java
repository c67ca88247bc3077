package com.cyvazo.sdk.smartlook.analytics.model;

/**
 * A touch gesture of one or more fingers.
 */
public final class MultiTouchEvent {
}
