package com.cyvazo.sdk.smartlook.analytics.masking;

/**
 * Held by ServiceLocator for the native screenshots; its callers use nothing of it yet.
 */
public final class NativeScreenshotHandler {
}
