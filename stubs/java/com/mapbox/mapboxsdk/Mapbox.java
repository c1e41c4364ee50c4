// Stand-in for the Mapbox Maps SDK v9 (renderer): the SDK entry point holding the access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || accessToken != null)
            instance = new Mapbox(accessToken);
        return instance;
    }

    public static String getAccessToken() {
        return instance != null ? instance.accessToken : null;
    }
}
