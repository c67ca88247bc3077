package com.cyvazo.sdk.smartlook.analytics.config.options;

import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

/**
 * Takes the options the server sent with check into the SDK's settings.
 */
public final class OptionsHandler {

    public static void apply(CheckResponse.SDKOptions options) {
        // The server's options go into the settings as given; nothing here checks or merges them.
        SdkSettings.setSdkOptions(options);
    }
}
