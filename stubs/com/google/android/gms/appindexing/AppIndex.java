package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' app indexing, of which no build is served: start and end keep
 * the actions they are given, and nothing is sent anywhere.
 */
public final class AppIndex {
    public static final Object API = new Object();
    public static final Api AppIndexApi = new Api();

    private AppIndex() {
    }

    public static class Api {
        public final List<Action> started = new ArrayList<Action>();
        public final List<Action> ended = new ArrayList<Action>();

        /**
         * start and end return nothing here. Play services' AppIndexApi returns a PendingResult.
         */
        public void start(GoogleApiClient client, Action action) {
            started.add(action);
        }

        public void end(GoogleApiClient client, Action action) {
            ended.add(action);
        }
    }
}
