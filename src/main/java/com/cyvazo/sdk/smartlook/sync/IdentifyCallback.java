/*
 * Callback for the identify request. A successful response with a body sets both the
 * user-identified and user-properties-sent flags in SdkSettings. A failure changes nothing.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.ResponseCallback;
import com.cyvazo.sdk.smartlook.check.GeneralResponse;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import kotlin.jvm.internal.Intrinsics;

public final class IdentifyCallback implements ResponseCallback.ResultListener<GeneralResponse> {
    @Override
    public final void onSuccess(GeneralResponse responseBody) {
        // A null body throws through Intrinsics before either flag is set, so the flags never
        // record a partial success.
        if (responseBody == null) {
            Intrinsics.checkNotNullParameter(null, "responseBody");
            throw null;
        }

        SdkSettings.INSTANCE.setUserIdentified(true);
        SdkSettings.INSTANCE.setUserPropertiesSent(true);
    }

    @Override
    public final void onFailure() {
    }
}
