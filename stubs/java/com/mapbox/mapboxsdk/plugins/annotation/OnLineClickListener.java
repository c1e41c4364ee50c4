// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: a line tap.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnLineClickListener extends OnAnnotationClickListener<Line> {
}
