/*
 * Produces the SmartlookApi object held in ServiceLocator.smartlookApi, constructed on demand
 * through LazyKt.lazy the first time getSmartlookApi or requireSmartlookApi runs.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.SmartlookApi;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SmartlookApiFactory extends Lambda<SmartlookApi> implements Function0<SmartlookApi> {
    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final SmartlookApiFactory instance = new SmartlookApiFactory();

    /**************************************** METHODS ****************************************/

    public final SmartlookApi create() {
        return new SmartlookApi();
    }

    @Override
    public final SmartlookApi invoke() {
        // Forwards to create, so the Lazy and direct callers share one construction path but get
        // separate objects.
        return create();
    }

    public SmartlookApiFactory() {
        super(0);
    }
}
