/*
 * Draws a wrapped marker drawable and, under it, a rounded white box holding centered lines of
 * text with a border in the given color. The text paints and padding are static, so they are
 * shared by every instance and set through initPaint; useBold only picks which of the two text
 * paints to use. At the end of each draw, the bounds become the union of the marker and the text
 * box, so copyBounds afterwards covers the tag as well.
 */
package it.drabevan.sybelix.chskel.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppTheme;

/**
 * Special drawable text tag for AR view
 */
public class ARMixDrawable extends Drawable {
    /**
     * Padding shared by all instances; initPaint replaces the default of 10 for every tag.
     */
    private static int boxSpacer = 10;
    private final String[] text;
    private final int clr;
    private final Drawable drawable;
    private Rect r, rB;
    private boolean useBold = false;

    private static final Paint pText;
    private static final Paint pTextBold;
    private static final Paint pBoxBG;
    private static final Paint pBoxBorder;

    static {
        pText = new Paint();
        pText.setAntiAlias(true);
        pText.setStyle(Paint.Style.FILL);
        pText.setColor(Color.BLACK);
        pText.setTypeface(Typeface.DEFAULT);
        pText.setTextAlign(Paint.Align.CENTER);

        pTextBold = new Paint(pText);
        pTextBold.setAntiAlias(true);
        pTextBold.setStyle(Paint.Style.FILL);
        pTextBold.setColor(Color.BLACK);
        pTextBold.setTypeface(Typeface.DEFAULT_BOLD);
        pTextBold.setTextAlign(Paint.Align.CENTER);

        pBoxBG = new Paint();
        pBoxBG.setAntiAlias(true);
        pBoxBG.setStyle(Paint.Style.FILL);
        pBoxBG.setColor(Color.WHITE);

        pBoxBorder = new Paint();
        pBoxBorder.setAntiAlias(true);
        pBoxBorder.setStyle(Paint.Style.STROKE);
        pBoxBorder.setStrokeWidth(2.5f);
    }

    public ARMixDrawable(String _text, int _clr, Drawable _dr) {
        // Each newline-separated piece becomes its own row in the box.
        this.text = _text.split("\n");
        clr = _clr;
        drawable = _dr;
    }

    /**
     * Resolves the fonts from AppTheme and the color, text size and padding from resources, then
     * delegates to the overload below.
     */
    public static void initPaint(Context ctx) {
        initPaint(AppTheme.fontStd, AppTheme.fontBold, ctx.getResources().getColor(R.color.quasinero),
                ctx.getResources().getDimension(R.dimen.ar_font_size),
                ctx.getResources().getDimensionPixelSize(R.dimen.ar_tap_spacer));
    }

    /**
     * Changes the static paints in place, so existing tags pick up the new style on their next
     * draw.
     */
    public static void initPaint(Typeface plainFont, Typeface boldFont, int textColor, float textSize, int padding) {
        pText.setTypeface(plainFont);
        pText.setColor(textColor);
        pText.setTextSize(textSize);

        pTextBold.setTypeface(boldFont);
        pTextBold.setColor(textColor);
        pTextBold.setTextSize(textSize);

        boxSpacer = padding;
    }

    public ARMixDrawable(String _text, int _clr, Drawable _dr, boolean useBold) {
        this(_text, _clr, _dr);
        this.useBold = useBold;
    }

    /**
     * Only the wrapped marker's size is reported; the text box is not included.
     */
    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.setBounds(getBounds());
        drawable.draw(canvas);
        // The box width is the widest line plus padding on both sides, e.g. lines measuring 80 and
        // 120 with boxSpacer 10 give 140, so tagSize is 70.
        float maxWidth = -1;
        for(String s : text)
            maxWidth = Math.max(maxWidth, getTextPaint().measureText(s));
        maxWidth += 2 * boxSpacer;

        // Draw a text box below the marker
        int tagSize = (int) (maxWidth / 2);
        // The box starts at the marker's bottom edge and is centered on it; its height is
        // boxSpacer plus one text size per line. For bounds (0,0,40,60) and tagSize 70, left is
        // -50 and right is 90.
        r = new Rect(getBounds().left + getBounds().width() / 2 - tagSize,
                getBounds().top + getBounds().height(),
                getBounds().right - getBounds().width() / 2 + tagSize,
                getBounds().top + getBounds().height() + boxSpacer + (int) (text.length * getTextPaint().getTextSize()));

        // Fill with background color
        canvas.drawRoundRect(new RectF(r), 8, 8, pBoxBG);

        // Paint side border
        pBoxBorder.setColor(clr);
        canvas.drawRoundRect(new RectF(r), 8, 8, pBoxBorder);

        // The paint aligns to the center, so x is the marker's center; line i has its baseline at
        // the marker bottom plus (i+1) text sizes.
        for (int i=0; i<text.length; i++)
            canvas.drawText(text[i], getBounds().left + getBounds().width() / 2, (i + 1)*getTextPaint().getTextSize() + getBounds().top + getBounds().height(), getTextPaint());

        // Set bounds to the union of the drawable and the text
        rB = new Rect(r);
        // The wider, taller union is stored as this drawable's bounds, which is what callers read
        // back through copyBounds.
        rB.union(drawable.getBounds());
        setBounds(rB);
    }

    /**
     * Decide which text paint to use with the box
     * @return Required text paint
     */
    private Paint getTextPaint() {
        // Both paints are static, so this only picks between the shared instances.
        return useBold ? pTextBold : pText;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the shared plain paint changes, so the effect reaches every instance that draws
        // with it.
        pText.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        pText.setColorFilter(cf);
    }
}
