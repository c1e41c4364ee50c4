/*
 * Composites an icon bitmap onto a new copy of a background bitmap. The icon is scaled by a factor
 * and its center is placed at a fraction of the background's width and height. The Resources and
 * Drawable overloads unwrap the background to a Bitmap and delegate to one of the two Bitmap
 * overloads. One of those tints the icon through SRC_IN; the other draws it unchanged with the
 * shared static paint. The result has the background's size and config.
 */
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconDrawable {
	/**
	 * Built once in the static block and never changed afterwards, so every untinted draw reuses
	 * the same anti-aliased paint.
	 */
	private static Paint iconPaint;
	static{
		iconPaint = new Paint();
		iconPaint.setAntiAlias(true);
	}
	public static Drawable getIconDrawable(Resources res, Bitmap iconDrawable,
			PointF iconCenterNormalized, float iconScaleFactor,
			int rectDrawableResource){
		
		// Passing res lets the BitmapDrawable take the resources' display density.
		return new BitmapDrawable(res,
				getIconDrawable(iconDrawable, iconCenterNormalized, iconScaleFactor,
				res.getDrawable(rectDrawableResource)));
	}
	public static Bitmap getIconDrawable(Bitmap iconDrawable,
			PointF iconCenterNormalized, float iconScaleFactor,
			Drawable rectDrawable){

		// The cast throws ClassCastException unless rectDrawable is a BitmapDrawable.
		return getIconDrawable(iconDrawable, iconCenterNormalized, iconScaleFactor, 
				((BitmapDrawable)rectDrawable).getBitmap());
	}
	public static Bitmap getIconDrawable(Bitmap iconDrawable,
			PointF iconCenterNormalized, float iconScaleFactor,
			int iconColorMask, Drawable rectDrawable){

		return getIconDrawable(iconDrawable, iconCenterNormalized, iconScaleFactor, iconColorMask, 
				((BitmapDrawable)rectDrawable).getBitmap());
	}
	public static Bitmap getIconDrawable(Bitmap iconDrawable,
			PointF iconCenterNormalized, float iconScaleFactor,
			int iconColorMask, Bitmap rectDrawable){
		Bitmap finalDrawable = Bitmap.createBitmap(
				rectDrawable.getWidth(), rectDrawable.getHeight(), rectDrawable.getConfig());
		Canvas canvas = new Canvas(finalDrawable);
		canvas.drawBitmap(rectDrawable, 0, 0, null);
		RectF iconRect = new RectF(0, 0,
				iconDrawable.getWidth()*iconScaleFactor,
				iconDrawable.getHeight()*iconScaleFactor);
		// Centers iconRect on the normalized point; e.g. a 100x80 background with a 20x20 icon at
		// scale 1.5 gives a 30x30 rect, and center (0.5, 0.25) puts its top-left at (35, 5).
		iconRect.offsetTo(
				finalDrawable.getWidth()*iconCenterNormalized.x - iconRect.width()/2,
				finalDrawable.getHeight()*iconCenterNormalized.y - iconRect.height()/2);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// SRC_IN keeps the icon's alpha but replaces its colors with iconColorMask, turning it
		// into a one-color silhouette.
		paint.setColorFilter(new PorterDuffColorFilter(iconColorMask, PorterDuff.Mode.SRC_IN));
		// A null source rect takes the whole icon and stretches it into iconRect.
		canvas.drawBitmap(iconDrawable, null, iconRect, paint);
		
		return finalDrawable;
	}
	public static Bitmap getIconDrawable(Bitmap iconDrawable,
			PointF iconCenterNormalized, float iconScaleFactor,
			Bitmap rectDrawable){
		Bitmap finalDrawable = Bitmap.createBitmap(
				rectDrawable.getWidth(), rectDrawable.getHeight(), rectDrawable.getConfig());
		Canvas canvas = new Canvas(finalDrawable);
		canvas.drawBitmap(rectDrawable, 0, 0, null);
		RectF iconRect = new RectF(0, 0,
				iconDrawable.getWidth()*iconScaleFactor,
				iconDrawable.getHeight()*iconScaleFactor);
		iconRect.offsetTo(
				finalDrawable.getWidth()*iconCenterNormalized.x - iconRect.width()/2,
				finalDrawable.getHeight()*iconCenterNormalized.y - iconRect.height()/2);
		canvas.drawBitmap(iconDrawable, null, iconRect, iconPaint);

		return finalDrawable;
	}
}
