/*
 * Produces bitmaps at sizes the app can handle. Resources and bitmaps are scaled into a fixed box,
 * files are decoded with a subsampling factor chosen from their bounds, and bitmaps can be encoded
 * as JPEG bytes.
 */
package it.drabevan.android.midalib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("WeakerAccess")
public class ImageHelper {
    /**
     * Default width and height limits used by getAlmostResizedBitmap(String).
     */
    private static final Point MAX_IMAGE_MANAGEABLE = new Point(2048, 1536);

    public static Bitmap getSquaredResource(Context c, final int res, final int imageDimensionId) {
        // The same dimension resource gives both sides, so the output is square.
        return getResizedBitmap(((BitmapDrawable)c.getResources().getDrawable(res)).getBitmap(), c.getResources().getDimensionPixelSize(imageDimensionId), c.getResources().getDimensionPixelSize(imageDimensionId));
    }

    public static Bitmap getResizedResource(Context c, int resource, final int xDimPixels, final int yDimPixels) {
        return getResizedBitmap(((BitmapDrawable)c.getResources().getDrawable(resource)).getBitmap(), xDimPixels, yDimPixels);
    }

    /**
     * Scales a bitmap to the given width without changing the aspect ratio of the original image
     * and centers it vertically in a bitmap of the given size.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap outputBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();
        Canvas canvas = new Canvas(outputBitmap);
        // Only the width sets the scale; the height is then fitted around it.
        float scale = newWidth / originalWidth;

        Matrix transformation = new Matrix();
        // Example: 200×100 into 100×100 gives scale 0.5, a scaled height of 50 and an offset of
        // (100 − 50) / 2 = 25. If the scaled height exceeds newHeight, the offset goes negative
        // and top and bottom are cut off equally.
        transformation.postTranslate(0, (newHeight - originalHeight * scale) / 2);
        // preScale puts the scaling before the translation, so the offset is measured in output
        // pixels.
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        // Filtering smooths the scaled pixels.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, transformation, paint);

        return outputBitmap;
    }

    public static byte[] bitmapToJPEG(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 75 out of 100; JPEG has no alpha channel, so any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
        return baos.toByteArray();
    }

    public static Bitmap getAlmostResizedBitmap(String fullPath) {
        return getAlmostResizedBitmap(fullPath, MAX_IMAGE_MANAGEABLE.x, MAX_IMAGE_MANAGEABLE.y);
    }

    public static Bitmap getAlmostResizedBitmap(String fullPath, int imageMaxWidth, int imageMaxHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass reads only the image size into outWidth and outHeight, without
        // allocating pixels.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(fullPath, opts);
        int scale = 1;
        // Finds the smallest whole divisor that fits both sides within the limits; for example
        // 3000×2000 with limits 2048×1536 stops at 2.
        while (opts.outWidth / scale > imageMaxWidth || opts.outHeight / scale > imageMaxHeight) {
            scale++;
        }

        // Then steps back by one, so the decoded size stays at or above the limits; in the example
        // above the scale returns to 1 and the file is decoded at full size.
        scale = scale > 1 ? scale - 1 : scale;

        // A fresh Options clears inJustDecodeBounds so this second pass decodes the pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        // decodeFile returns null when the file cannot be decoded.
        Bitmap almostResizedBmp = BitmapFactory.decodeFile(fullPath, opts);
        return almostResizedBmp;
    }
}
