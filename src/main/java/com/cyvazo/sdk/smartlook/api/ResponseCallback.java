/*
 * Turns an ApiRequests.Callback into a plain success-or-failure signal for a ResultListener. A
 * reply counts as success only when the status is exactly 200, a parsed result exists, and that
 * result reports ok. Every other reply, and every transport error, becomes onFailure with no
 * details.
 */
package com.cyvazo.sdk.smartlook.api;

import com.cyvazo.sdk.smartlook.check.BaseResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ResponseCallback<T extends BaseResult> implements ApiRequests.Callback<T> {

    public static final Companion Companion = new Companion(null);

    private static final int OK = 200;

    public final ResultListener<T> listener;

    public ResponseCallback(ResultListener<T> listener) {
        if (listener == null) {
            Intrinsics.checkNotNullParameter(null, "listener");
            throw null;
        }
        this.listener = listener;
    }

    @Override
    public final void onResponse(int code, T result) {
        // For example, a 201 with an ok result goes to onFailure, and so does a 200 whose body
        // parsed to null.
        if (code != OK || result == null || !result.getOk()) {
            listener.onFailure();
            return;
        }
        listener.onSuccess(result);
    }

    @Override
    public final void onError(Exception e) {
        if (e == null) {
            Intrinsics.checkNotNullParameter(null, "exception");
            throw null;
        }
        listener.onFailure();
    }

    public interface ResultListener<T> {
        void onSuccess(T result);

        void onFailure();
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
