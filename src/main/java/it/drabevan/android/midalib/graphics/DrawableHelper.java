/*
 * Recolors images for display. Two methods put a color filter on an existing ImageView or
 * drawable. The drawableMutate methods draw a bitmap through a Paint into a new ARGB_8888 bitmap
 * of the same size, wrapped in a new BitmapDrawable, which leaves the source bitmap unchanged.
 * Color arguments are color resource ids, resolved through getResources().getColor.
 */
package it.drabevan.android.midalib.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import it.drabevan.android.midalib.R;

public class DrawableHelper {

    public enum DrawableTransforms {GrayScale, Alpha50, TintGrey}

    public static void tintImageView(View iv, final int colorId) {
        // iv must be an ImageView, or this cast throws.
        ImageView imgView = (ImageView)iv;
        // SRC_IN paints visible pixels in the color while keeping the image's own transparency.
        imgView.setColorFilter(new PorterDuffColorFilter(iv.getResources().getColor(colorId), PorterDuff.Mode.SRC_IN));
    }

    public static void tintDrawable(Context context, Drawable d, final int colorId) {
        // mutate gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource.
        d.mutate();
        d.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
    }

    protected static Drawable drawableMutateGreyscale(Resources res, Drawable draw) {
        // draw must be a BitmapDrawable; other drawable types fail this cast.
        Bitmap largeIcon = ((BitmapDrawable)draw).getBitmap();
        Bitmap bmpGrayscale = Bitmap.createBitmap(largeIcon.getWidth(), largeIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();

        ColorMatrix cm = new ColorMatrix();
        // A saturation of 0 turns every pixel into a shade of grey while alpha stays as it was.
        cm.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(largeIcon, 0, 0, paint);

        return new BitmapDrawable(res, bmpGrayscale);
    }

    public static Drawable drawableMutateAlpha(Resources res, Drawable draw, float value) {
        return drawableMutateAlpha(res, ((BitmapDrawable)draw).getBitmap(), value);
    }

    public static Drawable drawableMutateAlpha(Resources res, Bitmap bitmap, float value) {
        // A null bitmap yields the generic placeholder drawable as is, with no alpha applied.
        if (bitmap == null)
            return res.getDrawable(R.drawable.ic_generic);

        Bitmap bmpAlpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpAlpha);
        Paint paint = new Paint();
        // value is the opacity from 0 to 1; for example 0.5 gives round(127.5) = 128 out of 255.
        paint.setAlpha(Math.round(255.0f * value));
        c.drawBitmap(bitmap, 0, 0, paint);

        return new BitmapDrawable(res, bmpAlpha);
    }

    public static Drawable drawableMutateTint(Resources res, Drawable draw, int colorId) {
        return drawableMutateTint(res, ((BitmapDrawable)draw).getBitmap(), colorId);
    }

    public static Drawable drawableMutateTint(Resources res, Bitmap bitmap, int colorId) {
        if (bitmap == null)
            return res.getDrawable(R.drawable.ic_generic);

        Bitmap bmpTinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpTinted);
        Paint paint = new Paint();
        // SRC_ATOP lays the color only over the bitmap's own pixels, so transparent areas stay
        // transparent.
        paint.setColorFilter(new PorterDuffColorFilter(res.getColor(colorId), PorterDuff.Mode.SRC_ATOP));
        c.drawBitmap(bitmap, 0, 0, paint);

        return new BitmapDrawable(res, bmpTinted);
    }

}
