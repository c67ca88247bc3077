package com.cyvazo.sdk.smartlook.analytics.video.capture.masking;

/**
 * Held by ServiceLocator for the blueprint screenshots, with or without type icons.
 */
public final class BlueprintScreenshotHandler {

    public final boolean withIcons;

    public BlueprintScreenshotHandler(boolean withIcons) {
        this.withIcons = withIcons;
    }
}
