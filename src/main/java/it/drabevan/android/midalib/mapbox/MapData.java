/*
 * Collects what a map screen will draw: line and symbol options each paired with an arbitrary
 * caller object, named icon bitmaps, and a bounding area grown as points are added. Callers fill
 * it through the add methods and read the same live lists back through the getters. Maps from
 * placed Line and Symbol annotations to those objects are kept as package-visible fields but not
 * used in this class. clean() clears and nulls the three source lists, so afterwards the adds
 * throw and the list getters return null.
 */
package it.drabevan.android.midalib.mapbox;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapData {

    // Properties
    public static final String PROPERTY_NAME="name";
    public static final String PROPERTY_SNIPPET="snippet";

    // Internal representation of my objects
    List<Pair<LineOptions,Object>> srcLines=new ArrayList<>();
    List<Pair<SymbolOptions,Object>> srcSymbols=new ArrayList<>();
    // Link from mapbox objects to my objects
    Map<Line,Object> placedLines=new HashMap<>();
    Map<Symbol,Object> placedSymbols=new HashMap<>();

    // Icon resource
    List<Pair<String,Bitmap>> srcIcons=new ArrayList<>();

    private LatLngBounds area=null;

    /**
     * Icons and the area are not counted.
     */
    public boolean hasContents() {
        return (srcLines.size()>0||srcSymbols.size()>0);
    }

    /**
     * Returns a new list of just the options, in insertion order, without the paired objects.
     */
    public List<SymbolOptions> getSimpleSymbols() {
        List<SymbolOptions> simpleSymbols=new ArrayList<>();

        for (Pair<SymbolOptions,Object> symbolObj: srcSymbols) {
            simpleSymbols.add(symbolObj.first);
        }

        return simpleSymbols;
    }

    public List<Pair<String,Bitmap>> getIcons() {
        // The internal list is returned, so changes made by the caller act on this object.
        return srcIcons;
    }

    public void addIcon(String name, Bitmap bitmap) {
        srcIcons.add(new Pair<>(name,bitmap));
    }

    public void addSymbol(SymbolOptions symbolOptions, Object symbolObject) {
        srcSymbols.add(new Pair<>(symbolOptions, symbolObject));
    }

    public void addSymbols(List<Pair<SymbolOptions,Object>> newSymbols) {
        srcSymbols.addAll(newSymbols);
    }

    public List<Pair<SymbolOptions,Object>> getSymbols() {
        return srcSymbols;
    }

    public void addLine(LineOptions lineOptions, Object lineObject) {
        srcLines.add(new Pair<>(lineOptions, lineObject));
    }

    public void addLines(List<Pair<LineOptions,Object>> newLines) {
        srcLines.addAll(newLines);
    }
    public List<Pair<LineOptions,Object>> getLines() {
        return srcLines;
    }


    public void addArea(LatLng newPoint) {
        // The first point starts a padded box from BBoxHelper.forgeBBox; later points only extend
        // the existing box.
        area=area==null?BBoxHelper.forgeBBox(newPoint):area.include(newPoint);
    }

    public void addArea(List<LatLng> newArea) {
        // A single-point list is padded as in BBoxHelper; the resulting box is unioned with any
        // existing area.
        area=area==null?BBoxHelper.forgeBBox(newArea):area.union(BBoxHelper.forgeBBox(newArea));
    }

    public LatLngBounds area() {
        return area;
    }

    /**
     * The placed-annotation maps and the area are left as they are.
     */
    protected void clean() {
        srcLines.clear();
        srcLines=null;
        srcSymbols.clear();
        srcSymbols=null;
        srcIcons.clear();
        srcIcons=null;
    }
}
