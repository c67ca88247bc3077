package com.cyvazo.sdk.smartlook.analytics.errors;

/**
 * Held by ServiceLocator for the ANR tracking; its callers use nothing of it yet.
 */
public final class ANRTrackingHandler {
}
