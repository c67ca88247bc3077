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
import com.cyvazo.sdk.smartlook.json.JsonDeserializer;
import com.cyvazo.sdk.smartlook.services.ServiceLocator2;

import e.b.a.a.c.j.d_2;

import h.j.c.f_2;
import h.j.c.i_2;
import h.j.c.l_2;
import h.l.e_2;

import java.util.List;

/**
 * Sends the SDK's JSON and multipart requests and forwards the status code and parsed body to a
 * Callback.
 */
public final class ApiRequests {

    /**
     * Both collaborators are resolved lazily from the service locator on first use, not at
     * construction.
     */
    public final h.a_2 httpClient = d_2.a(() -> ServiceLocator2.INSTANCE.getHttpClient());

    public final h.a_2 jsonConversionHandler = d_2.a(() -> ServiceLocator2.INSTANCE.getJsonSerializer());

    private HttpClient getHttpClient() {
        return (HttpClient) this.httpClient.getValue();
    }

    private JsonConversionHandler getJsonConversionHandler() {
        return (JsonConversionHandler) this.jsonConversionHandler.getValue();
    }

    public final void sendCheck(CheckRequest checkRequest, Callback<CheckResponse> callback) {
        if (checkRequest == null) {
            f_2.a("checkRequest");
            throw null;
        }
        if (callback == null) {
            f_2.a("callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(checkRequest);
        // No query parameters are passed here; the trailing 28 and nulls select the default values
        // for the omitted arguments.
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/check/mobile/", json, 0, null, null, 28, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    f_2.a("response");
                    throw null;
                }
                // The body is parsed whatever the status code, so error responses also reach the
                // callback with whatever fromJson returns; ResponseCallback treats a null result
                // as failure.
                CheckResponse checkResponse = (CheckResponse) ((JsonDeserializer) CheckResponse.Companion).fromJson(response.getBody());
                // The status code is passed through unchanged, so the Callback decides what counts
                // as success.
                callback.onResponse(response.getStatusCode(), checkResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    f_2.a("exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Sends a batch of events as one JSON array to the caller-given url, with the given query
     * parameters.
     */
    public final void sendEvents(String url, List<? extends Event> events, List<QueryParam> queries, Callback<GeneralResponse> callback) {
        if (url == null) {
            f_2.a("url");
            throw null;
        }
        if (events == null) {
            f_2.a("events");
            throw null;
        }
        if (queries == null) {
            f_2.a("queries");
            throw null;
        }
        if (callback == null) {
            f_2.a("callback");
            throw null;
        }
        // The whole list is serialized, so an empty list is still sent as a request.
        String json = getJsonConversionHandler().toJson(events);
        // Unlike check, identify and update, this request carries query parameters, hence the
        // different trailing mask of 20.
        JsonRequest request = JsonRequest.Companion.createWithQueries(JsonRequest.INSTANCE, url, json, 0, queries, null, 20, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    f_2.a("response");
                    throw null;
                }
                GeneralResponse generalResponse = (GeneralResponse) ((JsonDeserializer) GeneralResponse.Companion).fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), generalResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    f_2.a("exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Init posts to a fixed path but, unlike check, also carries the caller's query parameters.
     */
    public final void sendInit(InitRequest initRequest, List<QueryParam> queries, Callback<InitResponse> callback) {
        if (initRequest == null) {
            f_2.a("initRequest");
            throw null;
        }
        if (queries == null) {
            f_2.a("queries");
            throw null;
        }
        if (callback == null) {
            f_2.a("callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(initRequest);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/init/mobile/", json, 0, queries, null, 20, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    f_2.a("response");
                    throw null;
                }
                // Parsed into InitResponse regardless of status; the Callback gets both code and
                // result.
                InitResponse initResponse = (InitResponse) ((JsonDeserializer) InitResponse.Companion).fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), initResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    f_2.a("exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Posts the session payload to the identify path without query parameters.
     */
    public final void sendIdentify(SessionPayload identifyRequest, Callback<GeneralResponse> callback) {
        if (identifyRequest == null) {
            f_2.a("identifyRequest");
            throw null;
        }
        if (callback == null) {
            f_2.a("callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(identifyRequest);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/identify/", json, 0, null, null, 28, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    f_2.a("response");
                    throw null;
                }
                GeneralResponse generalResponse = (GeneralResponse) ((JsonDeserializer) GeneralResponse.Companion).fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), generalResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    f_2.a("exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Posts the update request to the update path without query parameters.
     */
    public final void sendUpdate(UpdateRequest updateRequest, Callback<GeneralResponse> callback) {
        if (updateRequest == null) {
            f_2.a("updateRequest");
            throw null;
        }
        if (callback == null) {
            f_2.a("callback");
            throw null;
        }
        String json = getJsonConversionHandler().toJson(updateRequest);
        JsonRequest request = JsonRequest.Companion.create(JsonRequest.INSTANCE, "rec/update/", json, 0, null, null, 28, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    f_2.a("response");
                    throw null;
                }
                GeneralResponse generalResponse = (GeneralResponse) ((JsonDeserializer) GeneralResponse.Companion).fromJson(response.getBody());
                callback.onResponse(response.getStatusCode(), generalResponse);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    f_2.a("exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Uploads multipart parts to the given url; no response body is parsed, so the callback always
     * receives a null result.
     */
    public final void sendMultipart(String url, List<? extends MultipartPart> parts, List<QueryParam> queries, Callback<Void> callback) {
        if (url == null) {
            f_2.a("url");
            throw null;
        }
        if (parts == null) {
            f_2.a("parts");
            throw null;
        }
        if (queries == null) {
            f_2.a("queries");
            throw null;
        }
        if (callback == null) {
            f_2.a("callback");
            throw null;
        }
        // The trailing 8 and nulls select the default for the omitted argument.
        MultipartRequest request = MultipartRequest.Companion.create(MultipartRequest.INSTANCE, url, parts, queries, null, 8, null);
        getHttpClient().send(request, new HttpClient.Callback2() {
            @Override
            public final void onResponse(HttpResponse response) {
                if (response == null) {
                    f_2.a("response");
                    throw null;
                }
                // Only the status code carries meaning here; a ResponseCallback would always
                // report failure because the result is null.
                callback.onResponse(response.getStatusCode(), null);
            }

            @Override
            public final void onError(Exception exception) {
                if (exception == null) {
                    f_2.a("exception");
                    throw null;
                }
                callback.onError(exception);
            }
        });
    }

    /**
     * Holds the property descriptors for the two lazy fields, in declaration order: httpClient
     * first, then jsonConversionHandler.
     */
    public static final e_2[] properties;
    public static final Companion2 Companion;
    /**
     * Receives either the status code with a parsed result, which may be null, or the exception
     * from the client.
     */
    public interface Callback<T> {
        void onResponse(int code, T result);
        void onError(Exception e);
    }

    static  {
        e_2[] kProperties = new e_2[2];
        // The name and getter signature must match the field and getter above.
        i_2 httpClientProperty = new i_2(l_2.a(ApiRequests.class), "httpClient", "getHttpClient()Lcom/cyvazo/sdk/smartlook/api/client/HttpClient;");
        l_2.a(httpClientProperty);
        kProperties[0] = httpClientProperty;

        i_2 jsonConversionHandlerProperty = new i_2(l_2.a(ApiRequests.class), "jsonConversionHandler", "getJsonConversionHandler()Lcom/cyvazo/sdk/smartlook/json/JsonConversionHandler;");
        l_2.a(jsonConversionHandlerProperty);
        kProperties[1] = jsonConversionHandlerProperty;

        properties = kProperties;
        Companion = new Companion2(null);
    }


    public static final class Companion2 {
        public Companion2() {
        }

        public Companion2(h.j.c.e_2 marker) {
            this();
        }
    }
}
