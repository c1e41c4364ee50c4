// Stand-in for the Mapbox Maps SDK v9 (renderer), annotation plugin: a symbol tap.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener extends OnAnnotationClickListener<Symbol> {
}
