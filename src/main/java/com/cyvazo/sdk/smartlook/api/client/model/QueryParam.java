package com.cyvazo.sdk.smartlook.api.client.model;

/**
 * One query parameter of a request URL.
 */
public final class QueryParam {

    public final String name;
    /**
     * A null value is sent as an empty one.
     */
    public final String value;

    public QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public QueryParam(String name, long value) {
        // Numbers are sent as decimal text, e.g. 42 gives "42".
        this(name, String.valueOf(value));
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
