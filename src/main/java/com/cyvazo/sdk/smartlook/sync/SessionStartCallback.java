package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.ResponseCallback;
import com.cyvazo.sdk.smartlook.check.GeneralResponse;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import h.j.c.f_2;

/**
 * Marks the user identified and properties sent only on a successful identify; failure leaves both
 * flags so identify can be sent again.
 */
public final class SessionStartCallback implements ResponseCallback.ResultListener<GeneralResponse> {
    @Override
    public final void onSuccess(GeneralResponse responseBody) {
        if (responseBody == null) {
            f_2.a("responseBody");
            throw null;
        }

        // Both flags are set together because the identify payload carries the user identifier.
        SdkSettings.settings.setUserIdentified(true);
        SdkSettings.settings.setUserPropertiesSent(true);
    }

    @Override
    public final void onFailure() {
    }
}
