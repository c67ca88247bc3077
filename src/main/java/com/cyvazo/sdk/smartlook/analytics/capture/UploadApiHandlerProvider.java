/*
 * Zero-argument function returning the recording uploader from ServiceLocator.instance;
 * VideoCaptureManager uses it through LazyKt.lazy, so the uploader is looked up on first use, and
 * invoke forwards to provide.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.sync.RecordingUploader;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UploadApiHandlerProvider extends Lambda<RecordingUploader> implements Function0<RecordingUploader> {
    public static final UploadApiHandlerProvider INSTANCE = new UploadApiHandlerProvider();

    public final RecordingUploader provide() {
        return ServiceLocator.instance.getUploadApiHandler();
    }

    @Override
    public final RecordingUploader invoke() {
        return this.provide();
    }

    public UploadApiHandlerProvider() {
        super(0);
    }
}
