package com.cyvazo.sdk.smartlook.analytics.capture;

import com.cyvazo.sdk.smartlook.api.handlers.UploadApiHandler;
import com.cyvazo.sdk.smartlook.services.ServiceLocator;

import h.j.c.g;

/**
 * Supplies the upload API handler from the service locator for lazy lookup on first use.
 */
public final class UploadApiHandlerProvider extends g implements h.j.b.a_2<UploadApiHandler> {
    public static final UploadApiHandlerProvider INSTANCE = new UploadApiHandlerProvider();

    public final UploadApiHandler provide() {
        return ServiceLocator.INSTANCE.getUploadApiHandler();
    }

    @Override
    public final Object invoke() {
        return this.provide();
    }

    public UploadApiHandlerProvider() {
        super(0);
    }
}
