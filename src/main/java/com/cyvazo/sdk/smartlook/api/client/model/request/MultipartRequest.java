package com.cyvazo.sdk.smartlook.api.client.model.request;

import com.cyvazo.sdk.smartlook.api.client.model.QueryParam;
import com.cyvazo.sdk.smartlook.api.client.model.multipart.MultipartPart;

import java.util.Collections;
import java.util.List;

/**
 * A multipart/form-data POST of parts to an absolute url with its query parameters.
 */
public final class MultipartRequest {

    /**
     * The shared empty request: blank url, no parts and no query parameters.
     */
    public static final MultipartRequest INSTANCE = new MultipartRequest("", Collections.<MultipartPart>emptyList(), Collections.<QueryParam>emptyList());
    public static final Companion Companion = new Companion();

    public final String url;
    public final List<? extends MultipartPart> parts;
    public final List<QueryParam> queries;

    /**
     * The lists are kept as given, not copied, so changing them later changes this request too.
     */
    public MultipartRequest(String url, List<? extends MultipartPart> parts, List<QueryParam> queries) {
        this.url = url;
        this.parts = parts;
        this.queries = queries;
    }

    public static final class Companion {

        /**
         * Always returns a new request built from url, parts and queries, never the request passed
         * in.
         */
        public final MultipartRequest create(MultipartRequest request, String url, List<? extends MultipartPart> parts, List<QueryParam> queries, Object headers, int mask, Object marker) {
            return new MultipartRequest(url, parts, queries);
        }
    }
}
