/*
 * Callback for the session update request. A successful response with a body clears the
 * session-update-needed flag in SdkSettings. A failure leaves the flag as it was.
 */
package com.cyvazo.sdk.smartlook.sync;

import com.cyvazo.sdk.smartlook.api.ResponseCallback;
import com.cyvazo.sdk.smartlook.check.GeneralResponse;
import com.cyvazo.sdk.smartlook.util.SdkSettings;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateCallback implements ResponseCallback.ResultListener<GeneralResponse> {
    @Override
    public final void onSuccess(GeneralResponse responseBody) {
        // A null body throws through Intrinsics, leaving the flag set.
        if (responseBody == null) {
            Intrinsics.checkNotNullParameter(null, "responseBody");
            throw null;
        }

        SdkSettings.INSTANCE.setSessionUpdateNeeded(false);
    }

    @Override
    public final void onFailure() {
    }
}
