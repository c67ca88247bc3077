package com.cyvazo.sdk.smartlook.services;

import com.cyvazo.sdk.smartlook.api.ApiRequests;
import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.api.client.HttpClient;
import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;

/**
 * Registry of the SDK's transport: the server, the HTTP client, the JSON writer and the REST
 * calls, each built on first use. Those who took one keep it (none holds a session's state), so
 * reset, which the closing session calls, only drops this registry's own.
 */
public final class ApiServiceLocator {

    public static final ApiServiceLocator INSTANCE = new ApiServiceLocator();

    private Server server;
    private HttpClient httpClient;
    private JsonConversionHandler jsonSerializer;
    private ApiRequests restHandler;

    /**
     * The getters are synchronized so that concurrent first calls build only one instance.
     */
    public final synchronized Server getServer() {
        if (server == null) {
            server = new Server();
        }
        return server;
    }

    public final synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            // The client is built on this locator's current server, so a client created after
            // reset gets the new server.
            httpClient = new HttpClient(getServer());
        }
        return httpClient;
    }

    public final synchronized JsonConversionHandler getJsonSerializer() {
        if (jsonSerializer == null) {
            jsonSerializer = new JsonConversionHandler();
        }
        return jsonSerializer;
    }

    public final synchronized ApiRequests getRestHandler() {
        if (restHandler == null) {
            restHandler = new ApiRequests();
        }
        return restHandler;
    }

    /**
     * Objects handed out earlier keep working. Only later gets build fresh ones, and they do so
     * lazily, in any order.
     */
    public final synchronized void reset() {
        server = null;
        httpClient = null;
        jsonSerializer = null;
        restHandler = null;
    }
}
