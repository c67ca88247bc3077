package com.cyvazo.sdk.smartlook.analytics.capture;

/**
 * Held by ServiceLocator for the screen lifecycle tracking; its callers use nothing of it yet.
 */
public final class ScreenLifecycleHandler {
}
