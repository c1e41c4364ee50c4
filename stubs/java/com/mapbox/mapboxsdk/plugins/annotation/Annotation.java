// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: base of a placed symbol or
// line (id and data).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;

public abstract class Annotation {
    private final long id;
    private final JsonElement data;

    Annotation(long id, JsonElement data) {
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    /** May be null. */
    public JsonElement getData() {
        return data;
    }
}
