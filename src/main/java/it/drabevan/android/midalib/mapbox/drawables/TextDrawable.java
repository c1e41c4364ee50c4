/*
 * Renders text, split into rows on newlines, into a new ARGB_4444 bitmap. The bitmap is sized from
 * the widest row and the text size, plus padding, and gets a small dot at its bottom center. When
 * a shadow paint is given, each row is first drawn with that stroked paint so the fill sits on an
 * outline. The forge methods build center-aligned paints, which getTextMarker needs because it
 * draws every row at the bitmap's horizontal middle. The Resources overloads resolve color and
 * dimension ids before delegating.
 */
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class TextDrawable {
	/**
	 * Order is left, right, top, bottom in pixels: width adds [0]+[1], height adds [2]+[3], and
	 * the first baseline is offset by [2].
	 */
	private static final int[] PADDING = new int[]{5,10,5,15};
	/**
	 * Radius in pixels of the bottom dot, which fits inside the 15 px bottom padding.
	 */
	private static final int POINT_R = 4;
	public static Drawable getTextMarkerDrawable(Resources res, String text,
			Paint textPaint){
		return new BitmapDrawable(res, getTextMarker(text, textPaint));
	}
	public static Bitmap getTextMarkerBitmap(Resources res, String text,
			Paint textPaint){
		return ((BitmapDrawable)getTextMarkerDrawable(res, text, textPaint)).getBitmap();
	}
	public static Bitmap getTextMarkerBitmap(Resources res, String text,
			Paint textPaint, Paint textShadowPaint){
		return new BitmapDrawable(res,
				getTextMarker(text, textPaint, textShadowPaint))
				.getBitmap();
	}
	public static Paint forgeTextPaint(Resources res,
			Typeface typeface, int textColorId, int textSizeId){
		return forgeTextPaint(typeface,
				res.getColor(textColorId), res.getDimensionPixelSize(textSizeId));
	}
	public static Paint forgeShadowPaint(Resources res,
			Typeface typeface, int shadowColorId, int shadowSizeId){
		return forgeShadowPaint(typeface,
				res.getColor(shadowColorId), res.getDimensionPixelSize(shadowSizeId));
	}
	public static Paint forgeTextPaint(Typeface typeface,
			int textColor, int textSize){
		Paint paintText = new Paint();
		paintText.setAntiAlias(true);
		if(typeface!=null)
			paintText.setTypeface(typeface);
		paintText.setFakeBoldText(true);
		paintText.setColor(textColor);
		paintText.setTextSize(textSize);
		paintText.setTextAlign(Paint.Align.CENTER);
		
		return paintText;
	}
	public static Paint forgeShadowPaint(Typeface typeface,
			int color, int textSize){
		Paint paintText = new Paint();
		paintText.setAntiAlias(true);
		if(typeface!=null)
			paintText.setTypeface(typeface);
		paintText.setColor(color);
		paintText.setTextSize(textSize);
		// The stroke is centered on the glyph outlines, so it reaches 5 px beyond them and shows
		// around the filled text.
		paintText.setStrokeWidth(10);
		paintText.setStyle(Paint.Style.STROKE);
		paintText.setTextAlign(Paint.Align.CENTER);
		
		return paintText;
	}
	public static Bitmap getTextMarker(String text, Paint textPaint){
		return getTextMarker(text, textPaint, null);
	}
	public static Bitmap getTextMarker(String text, Paint textPaint,
			Paint shadowPaint){
		// An empty string gives one empty row; trailing newlines add no rows, because split drops
		// trailing empty strings.
		String[] rows = text.split("\n");
		
        // Calculate the needed size of the bitmap
        int width = 0;
		for(String row: rows)
			width = (int) Math.max(width, textPaint.measureText(row));
		int height = (int)(textPaint.getTextSize()*rows.length);
		// E.g. rows measuring 80 and 62 px at text size 20 give width 80 and height 40, so the
		// bitmap is 95x60.
		Bitmap shadowedText = Bitmap.createBitmap(
				PADDING[0]+PADDING[1]+width,
				PADDING[2]+PADDING[3]+height,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(shadowedText);
		for(int rowInd=0; rowInd<rows.length; rowInd++){
			if(shadowPaint!=null){
				// Row i has its baseline at PADDING[2]+(i+1)*textSize; in the 95x60 example the
				// rows sit at y 25 and 45, centered on x 47.
				canvas.drawText(rows[rowInd],
						shadowedText.getWidth()/2,
						PADDING[2]+(rowInd+1)*textPaint.getTextSize(),
						shadowPaint);
			}
			canvas.drawText(rows[rowInd],
					shadowedText.getWidth()/2,
					PADDING[2]+(rowInd+1)*textPaint.getTextSize(),
					textPaint);
		}
		// The dot's center is POINT_R above the bottom edge, so it touches that edge; it takes
		// textPaint's color.
		canvas.drawCircle(
				shadowedText.getWidth()/2,
				shadowedText.getHeight()-POINT_R,
				POINT_R,
				textPaint);
		
		return shadowedText;
	}
}
