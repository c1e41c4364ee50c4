/*
 * Draws one line of text onto a copy of a background bitmap. The text is centered horizontally on
 * a fractional position, with its baseline at the fractional height. initPaint fills a static
 * paint used by the overload that takes no paint argument; forgePaint returns an equal paint for
 * callers that pass their own.
 */
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class TextedDrawable {

	/**
	 * Null until initPaint runs; the first getTextedDrawable overload throws NullPointerException
	 * in measureText if initPaint was never called.
	 */
	private static Paint textPaint;
	public static void initPaint(Resources res, int textSizeId,
			int textColorId, boolean fakeBold){
		textPaint = new Paint();
		textPaint.setFakeBoldText(fakeBold);
		textPaint.setTextSize(res.getDimensionPixelSize(textSizeId));
		textPaint.setColor(res.getColor(textColorId));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
	}
	public static Paint forgePaint(Resources res, int textSizeId,
			int textColorId, boolean fakeBold){
		Paint textPaint = new Paint();
		textPaint.setFakeBoldText(fakeBold);
		textPaint.setTextSize(res.getDimensionPixelSize(textSizeId));
		textPaint.setColor(res.getColor(textColorId));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		
		return textPaint;
	}
	public static Bitmap getTextedDrawable(String text,
			PointF textNormalizedPos, Drawable back){
		return getTextedDrawable(text, textNormalizedPos,
				((BitmapDrawable)back).getBitmap(), textPaint);
	}
	public static Bitmap getTextedDrawable(String text,
			PointF textNormalizedPos, Drawable back, Paint textPaint){
		return getTextedDrawable(text, textNormalizedPos,
				((BitmapDrawable)back).getBitmap(), textPaint);
	}
	public static Bitmap getTextedDrawable(String text,
			PointF textNormalizedPos, Bitmap back, Paint textPaint){
		Bitmap finalDrawable = Bitmap.createBitmap(back.getWidth(),
				back.getHeight(), back.getConfig());
		Canvas canvas = new Canvas(finalDrawable);
		canvas.drawBitmap(back, 0, 0, null);
		// These paints keep the default left alignment, so subtracting half the measured width
		// centers the text on the target x.
		float textWidth = textPaint.measureText(text);
		// E.g. a 120 px wide background, pos.x 0.5 and a 40 px text give x = 60 - 20 = 40; y is
		// the baseline, so glyphs rise above it.
		canvas.drawText(text,
				finalDrawable.getWidth()*textNormalizedPos.x - textWidth/2,
				finalDrawable.getHeight()*textNormalizedPos.y,
				textPaint);
		
		return finalDrawable;
	}
}
