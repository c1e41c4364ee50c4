// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: an annotation tap; true
// consumes it.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnAnnotationClickListener<T extends Annotation> {
    boolean onAnnotationClick(T t);
}
