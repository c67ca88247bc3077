/*
 * Builds the RecordingUploader held in ServiceLocator.uploadApiHandler; LazyKt.lazy uses this
 * Function0 to construct it on the first getUploadApiHandler or requireUploadApiHandler call.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.sync.RecordingUploader;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UploadApiHandlerFactory extends Lambda<RecordingUploader> implements Function0<RecordingUploader> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final UploadApiHandlerFactory instance = new UploadApiHandlerFactory();

    /**************************************** METHODS ****************************************/

    public final RecordingUploader create() {
        return new RecordingUploader();
    }

    @Override
    public final RecordingUploader invoke() {
        return create();
    }

    public UploadApiHandlerFactory() {
        // Zero is the arity of invoke, which takes no arguments, as Function0 requires.
        super(0);
    }
}
