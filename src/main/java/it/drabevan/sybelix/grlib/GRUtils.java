/*
 * Static helpers for images, categories, distances and server URLs. Image loading either goes
 * straight to Universal Image Loader or, when cache is asked for, reads through GRCache. In the
 * cached path, bytes are decoded in place when assets live in the database; otherwise a file URI
 * is passed to the loader. The shared listener walks a chain of image variants when a load fails.
 */
package it.drabevan.sybelix.grlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.drabevan.sybelix.grlib.model.MCategory;

import java.util.List;

public class GRUtils {


	// on load failure, retry with the fallback image variants
	public static ImageLoadingListener fallbacksImageLoaderListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String uri, View view) {

		}

		@Override
		public void onLoadingFailed(String uri, View view, FailReason failReason) {

			if (view == null)
				return;

			// Chain example: "x_app.jpg" fails, then "x_display.jpg" is tried, then
			// "x_roadbook.jpg"; a roadbook failure stops, since it holds neither token.
			if (uri.contains("_app")) { // go to display
				String nURI = uri.replace("_app", "_display");
				ImageLoader.getInstance().displayImage(nURI, ((ImageView)view), fallbacksImageLoaderListener);
			}
			else if (uri.contains("_display")) { // go to roadbook
				String nURI = uri.replace("_display", "_roadbook");
				ImageLoader.getInstance().displayImage(nURI, ((ImageView)view), fallbacksImageLoaderListener);
			}
		}

		@Override
		public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {

		}

		@Override
		public void onLoadingCancelled(String uri, View view) {

		}
	};


	/**
	 * The cached path returns null for a missing or empty entry; the uncached path uses
	 * loadImageSync, which blocks until loaded.
	 */
	public static Bitmap rawImageLoad(Context ctx, String url, boolean cache) {
		if (!cache)
			return ImageLoader.getInstance().loadImageSync(url);
		else {
			byte[] bfr = GRCache.getFromCacheRaw(ctx, url);
			return (bfr != null && bfr.length > 0) ?
					BitmapFactory.decodeByteArray(bfr, 0, bfr.length) : null;
		}
	}
	

	/**
	 * When cached bytes are missing or empty, the view keeps whatever image it had.
	 */
	public static void imageLoadPlain(ImageView iv, String url, boolean cache) {
		if (!cache)
			ImageLoader.getInstance().displayImage(url, iv);
		else {
			if (GRCache.areAssetsInDB()) {
				byte[] bfr = GRCache.getFromCacheRaw(iv.getContext(), url);
				if (bfr != null && bfr.length > 0)
					iv.setImageBitmap(BitmapFactory.decodeByteArray(bfr, 0, bfr.length));
			}
			else {
				ImageLoader.getInstance().displayImage(GRCache.getFromCacheRawURI(iv.getContext(), url), iv);
			}
		}
	}


	/**
	 * Only the uncached path attaches the fallback listener; cached paths get no variant retries.
	 */
	public static void imageLoad(ImageView iv, String url, boolean cache) {
		if (!cache)
			ImageLoader.getInstance().displayImage(url, iv, fallbacksImageLoaderListener);
		else {
			if (GRCache.areAssetsInDB()) {
				byte[] bfr = GRCache.getFromCacheRaw(iv.getContext(), url);
				if (bfr != null && bfr.length > 0)
					iv.setImageBitmap(BitmapFactory.decodeByteArray(bfr, 0, bfr.length));
			}
			else {
				ImageLoader.getInstance().displayImage(GRCache.getFromCacheRawURI(iv.getContext(), url), iv);
			}
		}
	}


	/**
	 * A null list or no matching pk gives null; the first match wins.
	 */
	public static MCategory findCategory(List<MCategory> cats, String catPK) {
		if (cats == null)
			return null;
		for (MCategory cat: cats)
			if (cat.pk.equals(catPK))
				return cat;
		return null;
	}

	/**
	 * Examples: 850 gives "850 m", 2345 gives "2.3 km", 12345 gives "12 km"; the default locale
	 * picks the decimal separator.
	 */
	public static String formatDistance(double meters) {
		if (meters < 1000)
			return String.format("%.0f m", meters);
		else if (meters < 10000)
			return String.format("%.1f km", meters/1000);
		else
			return String.format("%.0f km", meters/1000);
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public static String blobToString(byte[] bArr) {
		return new String(bArr);
	}

	/**
	 * Seconds, not milliseconds; this is what the cache stores in ts.
	 */
	public static long getTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/*
		SERVER URL helpers
	 */
	public static String extractBaseURL(String url) {
		return url.replace("https://", "").replace("/", "");
	}

	public static String fromBaseURLToFullURL(String baseURL) {
		return "https://" + baseURL + "/";
	}

	public static String getDefaultInfoURL(String suffix, String baseURL, String fullURL) {
		return fullURL.replace(baseURL.split("\\.")[0], "info") + suffix
				+ "/info-" + baseURL.split("\\.")[0];
	}
}
