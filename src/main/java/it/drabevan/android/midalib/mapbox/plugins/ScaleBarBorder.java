/*
 * Draws the scale bar's outline: a bottom line plus a half-height tick at each end, in a color
 * read from a resource. The stroke is 2 dp converted to pixels. onBoundsChange stores the bounds
 * that draw reads, so draw needs bounds set first.
 */
package it.drabevan.android.midalib.mapbox.plugins;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background for the scale bar
 */

public class ScaleBarBorder extends Drawable {

  private int borderWidth = 2;
  private Paint p = new Paint();
  private Rect bound;

  public ScaleBarBorder(Resources resources, int color) {
    p.setColor(resources.getColor(color));
    // The stroke width is borderWidth times the screen density; for example, density 3 gives a 6
    // px stroke.
    p.setStrokeWidth(borderWidth * resources.getDisplayMetrics().density);
    p.setStyle(Paint.Style.STROKE);
  }

  @Override
  public void onBoundsChange(Rect bounds) {
    bound = bounds;
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawLine(bound.left, bound.bottom, bound.right, bound.bottom, p);
    // Each end tick runs from the vertical middle of the bounds down to the bottom line.
    canvas.drawLine(bound.left, bound.bottom - bound.height() / 2, bound.left, bound.bottom, p);
    canvas.drawLine(bound.right, bound.bottom - bound.height() / 2, bound.right, bound.bottom, p);
  }

  @Override
  public void setAlpha(int alpha) {
    p.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    p.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
