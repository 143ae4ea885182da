package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' API client, of which no build is served: it keeps the APIs
 * it was built with and whether it is connected, and talks to no service.
 */
public class GoogleApiClient {
    final List<Object> apis;
    boolean connected;

    GoogleApiClient(List<Object> apis) {
        this.apis = apis;
    }

    /**
     * connect sets connected at once. Play services connects asynchronously and reports through
     * callbacks.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final List<Object> apis = new ArrayList<Object>();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
