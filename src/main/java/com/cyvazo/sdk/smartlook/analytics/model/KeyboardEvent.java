package com.cyvazo.sdk.smartlook.analytics.model;

/**
 * The keyboard shown or hidden on a screen.
 */
public final class KeyboardEvent {
}
