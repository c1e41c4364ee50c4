/*
 * Overlays a TextView on a MapView whose width and label show a rounded ground distance for the
 * current zoom and latitude. The constructor builds the view, adds it to the map view, registers
 * for camera changes and runs one update so the bar is right before any camera move. On each
 * update, meters per pixel at the camera target's latitude times scaleMinWidthPx gives a distance.
 * capMeter rounds that down to a fixed step. The view is then resized to the step's pixel length
 * and labelled, with ScaleBarBorder drawing the bar behind the text.
 */
package it.drabevan.android.midalib.mapbox.plugins;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;

/**
 * Scale bar plugin for Mapbox
 */

public class ScaleBarPlugin implements MapView.OnCameraDidChangeListener {

  private final int MARGIN = 10;
  private final int PADDING = 4;
  private final int TEXT_SIZE = 10;
  private final int MIN_WIDTH = 124;

  /**
   * Holds the pixel length whose ground distance is rounded into a step; it stays 0 until
   * initTextView sets it.
   */
  private int scaleMinWidthPx = 0;
  private Projection projection;
  private TextView scaleText;
  private MapView mapView;
  private MapboxMap mapboxMap;

  /**
   * Creates an instance of the ScaleBarPlugin
   *
   * @param mapView    the MapView to bind this plugin by
   * @param mapboxMap  the MapboxMap to bind this plugin by
   * @param gravity    the gravity to placement of the scale bar
   * @param color      the color resource to be used in text and border
   * @param typeface   the text's font
   */
  private ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap, int gravity, int color, Typeface typeface) {
    this.mapView = mapView;
    this.mapboxMap = mapboxMap;
    // The projection is read once here and reused on every camera change.
    this.projection = mapboxMap.getProjection();
    initTextView(mapView.getContext(), gravity, color, typeface);
    this.mapView.addView(scaleText);
    this.mapView.addOnCameraDidChangeListener(this);
    onCameraDidChange(false);
  }

  public ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap) {
    this(mapView, mapboxMap, Gravity.BOTTOM | Gravity.RIGHT, android.R.color.black, Typeface.DEFAULT);
  }

  public ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap, int color) {
    this(mapView, mapboxMap, Gravity.BOTTOM | Gravity.RIGHT, color, Typeface.DEFAULT);
  }

  public ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap, int color, Typeface typeface) {
    this(mapView, mapboxMap, Gravity.BOTTOM | Gravity.RIGHT, color, typeface);
  }

  /**
   * Sets the margin for the scale bar
   * @param margin the value in pixels.
   */
  public void setMargins(int margin) { this.setMargins(margin, margin, margin, margin); }

  /**
   * The cast relies on the FrameLayout.LayoutParams that initTextView installs.
   */
  public void setMargins(int left, int top, int right, int bottom) {
    ((FrameLayout.LayoutParams) scaleText.getLayoutParams()).setMargins(left, top, right, bottom);
    scaleText.invalidate();
  }

  protected void resetWidth(int width) {
    ((FrameLayout.LayoutParams) scaleText.getLayoutParams()).width = width;
    // A width change affects layout, so it needs requestLayout rather than only invalidate.
    scaleText.requestLayout();
  }

  public void setLateralPadding(int padding) {
    setPadding(padding, 0, padding, 0);
  }

  public void setPadding(int left, int top, int right, int bottom) {
    scaleText.setPadding(left, top, right, bottom);
  }

  protected void initTextView(Context context, int gravity, int color, Typeface typeface) {
    scaleText = new TextView(context);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (context.getResources().getDisplayMetrics().density * MIN_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = gravity;
    scaleText.setLayoutParams(layoutParams);
    // This is MIN_WIDTH dp in pixels; for example, density 2 gives 248 px.
    scaleMinWidthPx = (int) (context.getResources().getDisplayMetrics().density * MIN_WIDTH);
    setMargins((int) (context.getResources().getDisplayMetrics().density * MARGIN));
    setLateralPadding((int) (scaleText.getResources().getDisplayMetrics().density * PADDING));
    // End alignment places the label at the end of the bar.
    scaleText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
    scaleText.setBackground(new ScaleBarBorder(context.getResources(), color));
    scaleText.setTypeface(typeface);
    scaleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
    scaleText.setTextColor(context.getResources().getColor(color));
  }

  @Override
  public void onCameraDidChange(boolean animated) {
    CameraPosition cameraPosition = mapboxMap.getCameraPosition();
    double meterPerPixelUnit = projection.getMetersPerPixelAtLatitude(cameraPosition.target.getLatitude());
    double capMeter = capMeter(meterPerPixelUnit, scaleMinWidthPx);
    if (capMeter != -1) {
      scaleText.setText(formatScaleText(capMeter));
      // The width in pixels is the step divided by meters per pixel. For example, 248 px at 10
      // m/px gives 2480 m, which rounds down to 2000 m; the bar is then 200 px wide with the label
      // "2km".
      resetWidth((int) (capMeter / meterPerPixelUnit));
      scaleText.invalidate();
    }
    // INVISIBLE hides the bar while keeping its layout space when the distance exceeds the
    // supported range.
    scaleText.setVisibility(capMeter != -1 ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Values above 1000 are shown in rounded kilometres, so 750000 gives "750km", while exactly 1000
   * gives "1000m".
   */
  protected String formatScaleText(double scale) {
    return (scale > 1000
            ? Math.round(scale / 1000) + "km"
            : Math.round(scale) + "m");
  }

  /**
   * Rounds the product down to the largest step not above it. The steps are 1, 5, 10, 25, 50, 75,
   * 100, 250, 500, 750, 1000, 2000, 5000, 10000, 25000, 50000, 75000, 100000, 250000, 500000 and
   * 750000 m.
   */
  protected double capMeter(double meterPerPixelUnit, double minWidthPx) {
    double capMeter = minWidthPx * meterPerPixelUnit;
    if (capMeter > 1000000) {
      // -1 is the value onCameraDidChange checks to hide the bar. Exactly 1000000 still yields
      // 750000.
      return -1;
    } else if (capMeter >= 100000) { // >= 100km
      if (capMeter >= 750000) {
        return 750000;
      } else if (capMeter >= 500000) {
        return 500000;
      } else if (capMeter >= 250000) {
        return 250000;
      } else {
        return 100000;
      }
    } else if (capMeter >= 10000) { // >= 10km
      if (capMeter >= 75000) {
        return 75000;
      } else if (capMeter >= 50000) {
        return 50000;
      } else if (capMeter >= 25000) {
        return 25000;
      } else {
        return 10000;
      }
    } else if (capMeter >= 1000) { // >= 1km
      if (capMeter >= 5000) {
        return 5000;
      } else if (capMeter >= 2000) {
        return 2000;
      } else {
        return 1000;
      }
    } else if (capMeter >= 100) { // >= 100m
      if (capMeter >= 750) {
        return 750;
      } else if (capMeter >= 500) {
        return 500;
      } else if (capMeter >= 250) {
        return 250;
      } else {
        return 100;
      }
    } else if (capMeter >= 75) {
      return 75;
    } else if (capMeter >= 50) {
      return 50;
    } else if (capMeter >= 25) {
      return 25;
    } else if (capMeter >= 10) {
      return 10;
    } else if (capMeter >= 5) {
      return 5;
    } else {
      // Any product below 5, including 0, gives 1 m, so here the step can exceed the product.
      return 1;
    }
  }

}
