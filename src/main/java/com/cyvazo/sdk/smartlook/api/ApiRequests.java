/*
 * Sends check, init, identify, update, event and multipart upload requests through one shared
 * HttpClient and hands each outcome to an ApiRequests.Callback. Every method except sendMultipart
 * first serializes its payload to a JSON string. Each method then builds a request for a fixed
 * relative path or a caller-given URL and wraps the caller's callback in an HttpClient.Callback2.
 * On a reply, the body is parsed into a typed result and passed on with the status code; on an
 * exception, the exception is forwarded unchanged. The client and the serializer are fetched
 * lazily from ApiServiceLocator on first use, so the locator must be able to supply them by the
 * time the first send happens.
 */
package com.cyvazo.sdk.smartlook.api;

import com.cyvazo.sdk.smartlook.api.client.HttpClient;
import com.cyvazo.sdk.smartlook.api.client.model.HttpResponse;
import com.cyvazo.sdk.smartlook.api.client.model.QueryParam;
import com.cyvazo.sdk.smartlook.api.client.model.multipart.MultipartPart;
import com.cyvazo.sdk.smartlook.api.client.model.request.JsonRequest;
import com.cyvazo.sdk.smartlook.api.client.model.request.MultipartRequest;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.check.CheckRequest;
import com.cyvazo.sdk.smartlook.check.CheckResponse;
import com.cyvazo.sdk.smartlook.check.GeneralResponse;
import com.cyvazo.sdk.smartlook.check.InitRequest;
import com.cyvazo.sdk.smartlook.check.InitResponse;
import com.cyvazo.sdk.smartlook.check.SessionPayload;
import com.cyvazo.sdk.smartlook.check.UpdateRequest;
import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;
import com.cyvazo.sdk.smartlook.services.ApiServiceLocator;

import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.List;

public final class ApiRequests {

    /**
     * Resolved from ApiServiceLocator only when getHttpClient first reads it, so constructing
     * ApiRequests does not touch the locator. LazyKt.lazy synchronizes that first initialization
     * by default, so concurrent first sends still share one client.
     */
    public final kotlin.Lazy httpClient = LazyKt.lazy(() -> ApiServiceLocator.INSTANCE.getHttpClient());

    /**
     * Uses the same lazy pattern for the serializer that turns each request payload into the JSON
     * body string.
     */
    public final kotlin.Lazy jsonConversionHandler = LazyKt.lazy(() -> ApiServiceLocator.INSTANCE.getJsonSerializer());

    /**
     * The first getValue call runs the locator lambda, and later calls return the cached value.
     * The cast assumes the locator returns an HttpClient.
     */
    private HttpClient getHttpClient() {
        return (HttpClient) this.httpClient.getValue();
    }

    private JsonConversionHandler getJsonConversionHandler() {
        return (JsonConversionHandler) this.jsonConversionHandler.getValue();
    }

    /**
     * Sends the check payload to the fixed relative path rec/check/mobile/ with no query
     * parameters. A null argument makes checkNotNullParameter throw a NullPointerException that
     * names the parameter, before anything is serialized or sent.
     */
    public final void sendCheck(CheckRequest checkRequest, Callback<CheckResponse> callback) {
        if (checkRequest == null) {
            Intrinsics.checkNotNullParameter(null, "checkRequest");
            throw null;
        }
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(checkRequest);
        // The path is relative, and HttpClient decides how it is joined to a host. Unlike sendInit
        // and sendEvents, the queries argument is null here.
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/check/mobile/", json, 0, null, null, 28, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    Intrinsics.checkNotNullParameter(null, "response");
                    throw null;
                }
                // The body is parsed whatever the status code is, so a 4xx or 5xx reply still
                // reaches callback.onResponse together with its code. Deciding what counts as
                // success is left to the callback, as ResponseCallback does.
                CheckResponse checkResponse = CheckResponse.Companion.fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), checkResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    Intrinsics.checkNotNullParameter(null, "exception");
                    throw null;
                }
                // The exception is forwarded as is, without a status code or a parsed result.
                callback.onError(exception);
            }
        });
    }

    /**
     * Unlike the fixed-path methods, the target URL and query parameters come from the caller. An
     * empty events list is not rejected here; it is serialized and sent like any other list.
     */
    public final void sendEvents(String url, List<? extends Event> events, List<QueryParam> queries, Callback<GeneralResponse> callback) {
        if (url == null) {
            Intrinsics.checkNotNullParameter(null, "url");
            throw null;
        }
        if (events == null) {
            Intrinsics.checkNotNullParameter(null, "events");
            throw null;
        }
        if (queries == null) {
            Intrinsics.checkNotNullParameter(null, "queries");
            throw null;
        }
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "callback");
            throw null;
        }
        // The whole list is serialized in one call, so all events travel in a single request body.
        String json = getJsonConversionHandler().toJson(events);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, url, json, 0, queries, null, 20, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    Intrinsics.checkNotNullParameter(null, "response");
                    throw null;
                }
                GeneralResponse generalResponse = GeneralResponse.Companion.fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), generalResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    Intrinsics.checkNotNullParameter(null, "exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Sends the init payload to rec/init/mobile/ with the caller's query parameters and parses the
     * reply as an InitResponse.
     */
    public final void sendInit(InitRequest initRequest, List<QueryParam> queries, Callback<InitResponse> callback) {
        if (initRequest == null) {
            Intrinsics.checkNotNullParameter(null, "initRequest");
            throw null;
        }
        if (queries == null) {
            Intrinsics.checkNotNullParameter(null, "queries");
            throw null;
        }
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(initRequest);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/init/mobile/", json, 0, queries, null, 20, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    Intrinsics.checkNotNullParameter(null, "response");
                    throw null;
                }
                InitResponse initResponse = InitResponse.Companion.fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), initResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    Intrinsics.checkNotNullParameter(null, "exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Sends a SessionPayload to rec/identify/ without query parameters. As with sendUpdate and
     * sendEvents, the reply is parsed as the generic GeneralResponse.
     */
    public final void sendIdentify(SessionPayload identifyRequest, Callback<GeneralResponse> callback) {
        if (identifyRequest == null) {
            Intrinsics.checkNotNullParameter(null, "identifyRequest");
            throw null;
        }
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(identifyRequest);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/identify/", json, 0, null, null, 28, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    Intrinsics.checkNotNullParameter(null, "response");
                    throw null;
                }
                GeneralResponse generalResponse = GeneralResponse.Companion.fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), generalResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    Intrinsics.checkNotNullParameter(null, "exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Follows the same flow as sendIdentify, but sends an UpdateRequest to rec/update/.
     */
    public final void sendUpdate(UpdateRequest updateRequest, Callback<GeneralResponse> callback) {
        if (updateRequest == null) {
            Intrinsics.checkNotNullParameter(null, "updateRequest");
            throw null;
        }
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(updateRequest);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/update/", json, 0, null, null, 28, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    Intrinsics.checkNotNullParameter(null, "response");
                    throw null;
                }
                GeneralResponse generalResponse = GeneralResponse.Companion.fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), generalResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    Intrinsics.checkNotNullParameter(null, "exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Uploads a list of prebuilt parts to a caller-given URL with the caller's query parameters.
     * Nothing here goes through the JSON handler, so this is the only send method that does not
     * trigger that handler's lazy initialization.
     */
    public final void sendMultipart(String url, List<? extends MultipartPart> parts, List<QueryParam> queries, Callback<Void> callback) {
        if (url == null) {
            Intrinsics.checkNotNullParameter(null, "url");
            throw null;
        }
        if (parts == null) {
            Intrinsics.checkNotNullParameter(null, "parts");
            throw null;
        }
        if (queries == null) {
            Intrinsics.checkNotNullParameter(null, "queries");
            throw null;
        }
        if (callback == null) {
            Intrinsics.checkNotNullParameter(null, "callback");
            throw null;
        }
        MultipartRequest request = MultipartRequest.Companion.create(MultipartRequest.INSTANCE, url, parts, queries, null, 8, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    Intrinsics.checkNotNullParameter(null, "response");
                    throw null;
                }
                // The response body is never read, so callers get only the status code and a null
                // result, even on success.
                callback.onResponse(response.getStatusCode(), null);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    Intrinsics.checkNotNullParameter(null, "exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Holds the Kotlin property references for httpClient and jsonConversionHandler, filled in
     * that order by the static block.
     */
    public static final KProperty[] properties;
    public static final Companion Companion;
    /**
     * Receives either the status code with the parsed result, or the exception when the request
     * fails. T is the parsed response type, or Void for multipart uploads, where result is always
     * null.
     */
    public interface Callback<T> {
        void onResponse(int code, T result);
        void onError(Exception e);
    }

    static  {
        // Builds both property references with their getter signatures and registers each one
        // through Reflection.property1 before publishing the array.
        KProperty[] kProperties = new KProperty[2];
        PropertyReference1Impl httpClientProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ApiRequests.class), "httpClient", "getHttpClient()Lcom/cyvazo/sdk/smartlook/api/client/HttpClient;");
        Reflection.property1(httpClientProperty);
        kProperties[0] = httpClientProperty;

        PropertyReference1Impl jsonConversionHandlerProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ApiRequests.class), "jsonConversionHandler", "getJsonConversionHandler()Lcom/cyvazo/sdk/smartlook/json/JsonConversionHandler;");
        Reflection.property1(jsonConversionHandlerProperty);
        kProperties[1] = jsonConversionHandlerProperty;

        properties = kProperties;
        Companion = new Companion(null);
    }


    /**
     * Has no members; the marker constructor only delegates to the no-argument constructor.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
