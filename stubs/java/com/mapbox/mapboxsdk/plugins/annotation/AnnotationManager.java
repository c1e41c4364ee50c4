// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: keeps the annotations placed
// through it and its click listeners, and registers itself with the map
// (MapboxMap.getAnnotationManagers) until onDestroy.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationManager<T extends Annotation, U extends OnAnnotationClickListener<T>> {
    protected final LongSparseArray<T> annotations = new LongSparseArray<>();
    private final List<U> clickListeners = new ArrayList<>();
    private final MapboxMap map;
    long currentId = 0;

    AnnotationManager(MapboxMap map) {
        this.map = map;
        map.getAnnotationManagers().add(this);
    }

    T add(T annotation) {
        annotations.put(annotation.getId(), annotation);
        return annotation;
    }

    public LongSparseArray<T> getAnnotations() {
        return annotations;
    }

    public void delete(T annotation) {
        annotations.remove(annotation.getId());
    }

    public void deleteAll() {
        annotations.clear();
    }

    public void addClickListener(U listener) {
        clickListeners.add(listener);
    }

    public void onDestroy() {
        map.getAnnotationManagers().remove(this);
        clickListeners.clear();
    }

    /**
     * Stand-in only (not in the real SDK): a user's tap on this placed annotation, as the renderer
     * reports it. Listeners are called in order until one returns true; returns whether one did.
     */
    public boolean fireClick(T annotation) {
        if (annotations.get(annotation.getId()) != annotation)
            return false;
        for (U l : new ArrayList<>(clickListeners))
            if (l.onAnnotationClick(annotation))
                return true;
        return false;
    }
}
