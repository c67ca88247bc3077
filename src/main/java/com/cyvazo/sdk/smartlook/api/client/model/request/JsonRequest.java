package com.cyvazo.sdk.smartlook.api.client.model.request;

import com.cyvazo.sdk.smartlook.api.client.model.QueryParam;

import java.util.Collections;
import java.util.List;

/**
 * A POST of a JSON body to a url (relative to the server's host, or absolute) with its query
 * parameters.
 */
public final class JsonRequest {

    /**
     * An empty url and body, with no queries.
     */
    public static final JsonRequest INSTANCE = new JsonRequest("", "", Collections.<QueryParam>emptyList());
    public static final Companion Companion = new Companion();

    public final String url;
    public final String json;
    public final List<QueryParam> queries;

    public JsonRequest(String url, String json, List<QueryParam> queries) {
        this.url = url;
        this.json = json;
        this.queries = queries;
    }

    public static final class Companion {

        /**
         * The arguments after the body are the retry count (0: none), the queries and headers, which
         * are left out when null, the mask of defaulted arguments and a marker.
         */
        public final JsonRequest create(JsonRequest request, String url, String json, int retries, List<QueryParam> queries, Object headers, int mask, Object marker) {
            // The first argument, the retry count, the headers and the mask are not used. A null
            // queries list becomes an empty one, so HttpClient can always iterate it.
            return new JsonRequest(url, json, queries == null ? Collections.<QueryParam>emptyList() : queries);
        }
    }
}
