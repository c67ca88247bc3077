/*
 * Acts as a process-wide registry of SDK services: each of sixteen static Lazy fields wraps a
 * singleton factory whose invoke builds one service object, so nothing is constructed until its
 * getter first calls getValue. Callers reach a service either through the instance getters or
 * through the static require methods, which forward to instance. The first static block fills the
 * delegates array with property references named after the sixteen services, and the second
 * creates instance and assigns the Lazy fields. Class initialization runs both blocks to
 * completion before any ServiceLocator method can be called from outside, so every field is set
 * before a getter reads it.
 */
package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.SmartlookApi;
import com.cyvazo.sdk.smartlook.analytics.SessionTracker;
import com.cyvazo.sdk.smartlook.analytics.SessionUploadManager;
import com.cyvazo.sdk.smartlook.analytics.errors.ANRTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.errors.CrashTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.capture.ScreenLifecycleHandler;
import com.cyvazo.sdk.smartlook.analytics.capture.TimeTracker;
import com.cyvazo.sdk.smartlook.analytics.capture.VideoCaptureManager;
import com.cyvazo.sdk.smartlook.analytics.capture.screen.masking.MaskingRenderer;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.masking.NativeScreenshotHandler;
import com.cyvazo.sdk.smartlook.interceptors.network.NetworkInterceptor;
import com.cyvazo.sdk.smartlook.analytics.masking.WireframeRenderer;
import com.cyvazo.sdk.smartlook.sync.RecordingUploader;
import com.cyvazo.sdk.smartlook.sync.RemoteSessionSync;

import kotlin.LazyKt;

import kotlin.Lazy;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Holds no instance state; the single instance exists so the getters, which are instance methods,
 * can be called from the static require methods.
 */
public final class ServiceLocator {
    /**************************************** DELEGATE HELPERS ****************************************/

    public static final KProperty[] delegates;

    /**************************************** STATIC FIELDS -> HELPERS ****************************************/

    public static final ServiceLocator instance;

    /**************************************** FIELDS ****************************************/

    public static final Lazy smartlookApi;
    /**
     * Like every Lazy field here this is a raw Lazy, so getValue returns Object and the matching
     * getter casts it; the factory assigned in the second static block must build that type or the
     * first read throws ClassCastException.
     */
    public static final Lazy recorderApiHandler;
    /**
     * Holds a RecordingUploader, built by UploadApiHandlerFactory, a separate object from the
     * RemoteSessionSync in recorderApiHandler.
     */
    public static final Lazy uploadApiHandler;

    /**
     * The crash and ANR handlers come from separate factories and are each created on their own
     * first read.
     */
    public static final Lazy crashTrackingHandler;
    /**
     * Has a getter but no static require method, so callers use instance.getAnrTrackingHandler().
     */
    public static final Lazy anrTrackingHandler;
    public static final Lazy tracker;

    public static final Lazy screenLifecycleHandler;
    public static final Lazy videoCaptureHandler;

    /**
     * The native handler and the three renderer fields below are independent Lazy values; each
     * runs only its own factory.
     */
    public static final Lazy nativeScreenshotHandler;
    /**
     * Both blueprint fields hold a MaskingRenderer. They are separate instances built
     * with different constructor flags, so they must not be merged into one field.
     */
    public static final Lazy blueprintScreenshotHandler;
    public static final Lazy iconBlueprintScreenshotHandler;
    /**
     * WireframeRenderer has its own type and factory; like the two blueprint fields it has no
     * static require method.
     */
    public static final Lazy wireframeScreenshotHandler;

    public static final Lazy applicationTimeInfoHandler;

    public static final Lazy sessionHandler;

    public static final Lazy cacheHandler;
    public static final Lazy interceptHandler;

    /**************************************** STATIC METHODS ****************************************/

    public static final SessionUploadManager requireCacheHandler() {
        // Resolves instance, then getCacheHandler, which builds the SessionUploadManager on the
        // first call and returns the cached one afterwards.
        return instance.getCacheHandler();
    }

    /**
     * Each require method from here down forwards to the matching instance getter without extra
     * checks, so an exception thrown by a service constructor surfaces here, and the next call
     * runs the factory again because the Lazy stores no value on failure.
     */
    public static final NetworkInterceptor requireInterceptHandler() {
        return instance.getInterceptHandler();
    }

    public static final SmartlookApi requireSmartlookApi() {
        return instance.getSmartlookApi();
    }

    public static final RemoteSessionSync requireRecorderApiHandler() {
        return instance.getRecorderApiHandler();
    }

    public static final RecordingUploader requireUploadApiHandler() {
        return instance.getUploadApiHandler();
    }

    public static final CrashTrackingHandler requireCrashTrackingHandler() {
        return instance.getCrashTrackingHandler();
    }

    public static final EventTracker requireTracker() {
        return instance.getTracker();
    }

    public static final ScreenLifecycleHandler requireScreenLifecycleHandler() {
        return instance.getScreenLifecycleHandler();
    }

    public static final VideoCaptureManager requireVideoCaptureHandler() {
        return instance.getVideoCaptureHandler();
    }

    public static final NativeScreenshotHandler requireNativeScreenshotHandler() {
        return instance.getNativeScreenshotHandler();
    }

    public static final TimeTracker requireApplicationTimeInfoHandler() {
        return instance.getApplicationTimeInfoHandler();
    }

    public static final SessionTracker requireSessionHandler() {
        return instance.getSessionHandler();
    }

    static {
        // Sixteen slots, one per Lazy field, in the same order as the field declarations: slot 0
        // is smartlookApi and slot 15 is interceptHandler.
        delegates = new KProperty[16];
        // Each entry is a Kotlin property reference built from the owning class, a property name
        // and a JVM getter signature string; Reflection.property1 returns it typed as KProperty1.
        delegates[0] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "smartlookApi",
                "getSmartlookApi()Lcom/cyvazo/sdk/smartlook/SmartlookApi;"));
        delegates[1] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "recorderApiHandler",
                "getRecorderApiHandler()Lcom/cyvazo/sdk/smartlook/api/handlers/RecorderApiHandler;"));
        delegates[2] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "uploadApiHandler",
                "getUploadApiHandler()Lcom/cyvazo/sdk/smartlook/api/handlers/UploadApiHandler;"));
        delegates[3] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "crashTrackingHandler",
                "getCrashTrackingHandler()Lcom/cyvazo/sdk/smartlook/analytics/error/CrashTrackingHandler;"));
        delegates[4] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "anrTrackingHandler",
                "getAnrTrackingHandler()Lcom/cyvazo/sdk/smartlook/analytics/error/ANRTrackingHandler;"));
        delegates[5] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "tracker",
                "getTracker()Lcom/cyvazo/sdk/smartlook/analytics/event/TrackingHandler;"));
        delegates[6] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "screenLifecycleHandler",
                "getScreenLifecycleHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/ScreenLifecycleHandler;"));
        delegates[7] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "videoCaptureHandler",
                "getVideoCaptureHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/VideoCaptureHandler;"));
        delegates[8] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "nativeScreenshotHandler",
                "getNativeScreenshotHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/screenCapture/NativeScreenshotHandler;"));
        delegates[9] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "blueprintScreenshotHandler",
                "getBlueprintScreenshotHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/screenCapture/BlueprintScreenshotHandler;"));
        delegates[10] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "iconBlueprintScreenshotHandler",
                "getIconBlueprintScreenshotHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/screenCapture/BlueprintScreenshotHandler;"));
        delegates[11] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "wireframeScreenshotHandler",
                "getWireframeScreenshotHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/screenCapture/WireframeScreenshotHandler;"));
        delegates[12] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "applicationTimeInfoHandler",
                "getApplicationTimeInfoHandler()Lcom/cyvazo/sdk/smartlook/analytics/video/handlers/ApplicationTimeInfoHandler;"));
        delegates[13] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "sessionHandler",
                "getSessionHandler()Lcom/cyvazo/sdk/smartlook/analytics/SessionHandler;"));
        delegates[14] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "cacheHandler",
                "getCacheHandler()Lcom/cyvazo/sdk/smartlook/analytics/CacheHandler;"));
        delegates[15] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServiceLocator.class),
                "interceptHandler",
                "getInterceptHandler()Lcom/cyvazo/sdk/smartlook/interceptors/helpers/InterceptHelper;"));
    }

    static {
        // instance is assigned first in this block; the Lazy fields it exposes are all set before
        // the block ends, and no outside caller can reach a getter until then.
        instance = new ServiceLocator();

        // LazyKt.lazy with only an initializer uses synchronized mode: the first getValue runs the
        // factory under a lock and stores the result, and later calls from any thread return that
        // same object without running the factory again.
        smartlookApi = LazyKt.lazy(SmartlookApiFactory.instance);
        recorderApiHandler = LazyKt.lazy(RecorderApiHandlerFactory.instance);
        uploadApiHandler = LazyKt.lazy(UploadApiHandlerFactory.instance);

        crashTrackingHandler = LazyKt.lazy(CrashTrackingHandlerFactory.instance);
        anrTrackingHandler = LazyKt.lazy(AnrTrackingHandlerFactory.instance);
        tracker = LazyKt.lazy(TrackerFactory.instance);
        screenLifecycleHandler = LazyKt.lazy(ScreenLifecycleHandlerFactory.instance);
        videoCaptureHandler = LazyKt.lazy(VideoCaptureHandlerFactory.instance);

        nativeScreenshotHandler = LazyKt.lazy(NativeScreenshotHandlerFactory.instance);
        // The two blueprint Lazy values wrap different factory singletons and so build two
        // MaskingRenderer objects; swapping these two lines would exchange the false-flagged and
        // true-flagged renderers between the fields.
        blueprintScreenshotHandler = LazyKt.lazy(BlueprintScreenshotHandlerFactory.instance);
        iconBlueprintScreenshotHandler = LazyKt.lazy(IconBlueprintScreenshotHandlerFactory.instance);
        wireframeScreenshotHandler = LazyKt.lazy(WireframeScreenshotHandlerFactory.instance);

        applicationTimeInfoHandler = LazyKt.lazy(ApplicationTimeInfoHandlerFactory.instance);
        sessionHandler = LazyKt.lazy(SessionHandlerFactory.instance);

        cacheHandler = LazyKt.lazy(CacheHandlerFactory.instance);
        interceptHandler = LazyKt.lazy(InterceptHandlerFactory.instance);
    }

    /**
     * The first call here constructs SmartlookApi through SmartlookApiFactory; later calls,
     * including those through requireSmartlookApi, return the cached object.
     */
    public final SmartlookApi getSmartlookApi() {
        return (SmartlookApi) smartlookApi.getValue();
    }

    public final RemoteSessionSync getRecorderApiHandler() {
        return (RemoteSessionSync) recorderApiHandler.getValue();
    }

    public final RecordingUploader getUploadApiHandler() {
        return (RecordingUploader) uploadApiHandler.getValue();
    }

    public final CrashTrackingHandler getCrashTrackingHandler() {
        return (CrashTrackingHandler) crashTrackingHandler.getValue();
    }

    public final ANRTrackingHandler getAnrTrackingHandler() {
        return (ANRTrackingHandler) anrTrackingHandler.getValue();
    }

    public final EventTracker getTracker() {
        return (EventTracker) tracker.getValue();
    }

    public final ScreenLifecycleHandler getScreenLifecycleHandler() {
        return (ScreenLifecycleHandler) screenLifecycleHandler.getValue();
    }

    public final VideoCaptureManager getVideoCaptureHandler() {
        return (VideoCaptureManager) videoCaptureHandler.getValue();
    }

    public final NativeScreenshotHandler getNativeScreenshotHandler() {
        return (NativeScreenshotHandler) nativeScreenshotHandler.getValue();
    }

    /**
     * Returns the renderer built with false; getIconBlueprintScreenshotHandler below returns the
     * one built with true, and the two are never the same object.
     */
    public final MaskingRenderer getBlueprintScreenshotHandler() {
        return (MaskingRenderer) blueprintScreenshotHandler.getValue();
    }

    public final MaskingRenderer getIconBlueprintScreenshotHandler() {
        return (MaskingRenderer) iconBlueprintScreenshotHandler.getValue();
    }

    /**
     * Reading this getter is what first builds the WireframeRenderer; until then the field holds
     * only the unevaluated Lazy.
     */
    public final WireframeRenderer getWireframeScreenshotHandler() {
        return (WireframeRenderer) wireframeScreenshotHandler.getValue();
    }

    public final TimeTracker getApplicationTimeInfoHandler() {
        return (TimeTracker) applicationTimeInfoHandler.getValue();
    }

    public final SessionTracker getSessionHandler() {
        return (SessionTracker) sessionHandler.getValue();
    }

    public final SessionUploadManager getCacheHandler() {
        return (SessionUploadManager) cacheHandler.getValue();
    }

    public final NetworkInterceptor getInterceptHandler() {
        // Each getter pairs one Lazy field with one cast, so adding a service takes a new field, a
        // factory, an assignment in the second static block and a getter whose cast matches what
        // the factory builds.
        return (NetworkInterceptor) interceptHandler.getValue();
    }
}
