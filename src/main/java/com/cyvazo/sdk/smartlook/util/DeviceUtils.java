package com.cyvazo.sdk.smartlook.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Whether the device can afford the SDK's extra work (window change tracking): not a low-RAM one.
 */
public final class DeviceUtils {

    public static final DeviceUtils INSTANCE = new DeviceUtils();

    public final boolean isDeviceSupported(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A device without an ActivityManager counts as unsupported, so the extra work is skipped.
        return manager != null && !manager.isLowRamDevice();
    }
}
