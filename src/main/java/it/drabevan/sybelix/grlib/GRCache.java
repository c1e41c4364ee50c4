package it.drabevan.sybelix.grlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.android.midalib.helpers.SerializationHelpers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class GRCache {

	/**
	 * 48 * 3600 * 1000 = 172800000 ms. The product is computed as int but stays below
	 * Integer.MAX_VALUE.
	 */
	private static final long AUTOREFRESH_PERIOD = 48 * 3600 * 1000; // auto update every 48h
	private static final int DB_VERS = 1; // DB version

	private static String OFF_DB_KEY = "off_db_asset|"; // prefix for off-DB asset reference
	private static boolean AUTOREFRESH_ENABLED = true; // enables the auto-refresh thread on init
	private static String DB_NAME = "gr_cache.sqlite";
	private static boolean ASSETS_IN_DB = true;

	// create the cache DB and start the auto-refresh
	public static void init(Context ctx) {
		SQLiteDBHelper.createDB(ctx, DB_NAME, DB_VERS, new SQLiteDBHelper.SQLiteInitializer() {

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// nothing for now
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE callCache ("+
						   "call      VARCHAR( 500 )  NOT NULL," +
						   "[release]   VARCHAR( 20 )   NOT NULL," +
						   "answ      BLOB            NOT NULL," +
						   "ts        INTEGER         NOT NULL" +
						   ");");
			}
		});

		if (AUTOREFRESH_ENABLED)
			new Thread(() -> autoRefreshCache(ctx)).start();
	}


	/**
	 * Call before init: init creates DB_NAME, and every later open uses whatever DB_NAME holds at
	 * that moment.
	 */
	public static void load(String dbName, boolean assetsInDB) {
		DB_NAME = dbName;
		ASSETS_IN_DB = assetsInDB;
	}

	public static boolean areAssetsInDB() {
		return ASSETS_IN_DB;
	}

	/**
	 * Matches on call and release together, while the getters match on call alone.
	 */
	public static boolean isInCache(Context ctx, String release, String call) {
		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		Cursor cc = sql.query(false, "callCache",
				new String[]{"ts"},
				"call = ? AND release = ?", new String[]{call, release},
				null, null, null, null);
		boolean ret = cc.moveToFirst();
		cc.close();
		SQLiteDBHelper.closeDB(DB_NAME);

		return ret;
	}

	// returns a JSONObject from cache
	public static JSONObject getFromCacheJSON(Context ctx, String call) {
		byte[] bfr = getCachedResponse(ctx, call);
		try {
			// A cache miss and an unparsable body both come back as null.
			return bfr != null? new JSONObject(GRUtils.blobToString(bfr)): null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// returns a JSONArray from cache
	public static JSONArray getFromCacheJSONArray(Context ctx, String call) {
		byte[] bfr = getCachedResponse(ctx, call);
		try {
			return bfr != null? new JSONArray(GRUtils.blobToString(bfr)): null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// returns a string from cache
	public static String getFromCacheString(Context ctx, String call) {
		byte[] bfr = getCachedResponse(ctx, call);
		try {
			return bfr != null? GRUtils.blobToString(bfr): null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// returns a byte[] from cache
	public static byte[] getFromCacheRaw(Context ctx, String call) {
		try {
			// With assets in the DB the blob is the body, or an off-DB reference that
			// getCachedResponse resolves. Otherwise the blob is a path relative to files/Assets.
			return areAssetsInDB() ? getCachedResponse(ctx, call) : getCachedAsset(ctx, call);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// get URI from cache (assets in external storage)
	public static String getFromCacheRawURI(Context ctx, String call) {
		try {
			// Returns null when assets are kept in the DB, since there is no file to point at
			// then.
			return !areAssetsInDB() ? getCachedAssetURI(ctx, call) : null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// get a bitmap from cache
	public static Bitmap getFromCacheBitmap(Context ctx, String call) {
		byte[] bfr = getFromCacheRaw(ctx, call);
		try {
			return bfr != null ? BitmapFactory.decodeByteArray(bfr, 0, bfr.length) : null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// returns a Drawable from cache
	public static Drawable getFromCacheDrawable(Context ctx, String call) {
		byte[] bfr = getFromCacheRaw(ctx, call);
		try {
			return bfr != null ? new BitmapDrawable(ctx.getResources(),
					BitmapFactory.decodeByteArray(bfr, 0, bfr.length)) : null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	private static String extractCallDomain(String call) {
		try {
			URI cdom = URI.create(call);
			StringBuilder callDomain = new StringBuilder();
			callDomain.append(cdom.getScheme()).
					append("://").
					append(cdom.getHost()).
					append("/");
			return callDomain.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}


	// push an RPC call answer into cache and return as JSON obj (RPC)
	public static JSONObject pushInCacheRPC(Context ctx, String release, String call, String postData) {
		byte[] bfr = saveCachedResponse(ctx, release,
				GRInterface.fakeXMLRPC_URL(extractCallDomain(call), postData),
				doRPCCall(call, postData));
		try {
			return bfr != null? new JSONObject(GRUtils.blobToString(bfr)): null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// same, with the RPC query as a JSON object
	public static JSONObject pushInCacheRPC(Context ctx, String release, String call, JSONObject postData) {
		return pushInCacheRPC(ctx, release, call, postData.toString());
	}


	// push a call answer into cache and return as JSON obj
	public static JSONObject pushInCacheJSON(Context ctx, String release, String call) {
		return pushInCacheJSON(ctx, release, call, null);
	}


	public static JSONObject pushInCacheJSON(Context ctx, String release, String call, String pwd) {
		byte[] bfr = saveCachedResponse(ctx, release, call, doCall(call, pwd));
		try {
			return bfr != null? new JSONObject(GRUtils.blobToString(bfr)): null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// push a call answer into cache and return as JSONArray obj
	public static JSONArray pushInCacheJSONArray(Context ctx, String release, String call, String pwd) {
		byte[] bfr = saveCachedResponse(ctx, release, call, doCall(call, pwd));
		try {
			return bfr != null? new JSONArray(GRUtils.blobToString(bfr)): null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	// push a call answer into cache and return as byte[]
	public static byte[] pushInCacheRaw(Context ctx, String release, String call) {
		return pushInCacheRaw(ctx, release, call, (String)null);
	}

	public static byte[] pushInCacheRaw(Context ctx, String release, String call, String pwd) {
		byte[] bfr = null;
		try {
			// Raw pushes work only with assets in the DB. Otherwise the thrown exception is caught
			// and null is returned.
			if (!areAssetsInDB())
				throw new NotImplementedException();
			bfr = saveCachedResponse(ctx, release, call, doCall(call, pwd));
		}
		catch (NullPointerException ne) {
			// OK
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bfr;
	}


	public static byte[] pushInCacheRaw(Context ctx, String release, String call, byte[] response) {
		try {
			if (!areAssetsInDB())
				throw new NotImplementedException();
			return saveCachedResponse(ctx, release, call, response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] pushInCacheRaw(Context ctx, String release, String call, Serializable response) {
		try {
			if (!areAssetsInDB())
				throw new NotImplementedException();
			return saveCachedResponse(ctx, release, call, SerializationHelpers.serializeObject(response));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	public static void cleanCache(Context ctx, String release) {
		// Runs on a new thread, so the rows may still exist when cleanCache returns.
		new Thread(() -> {
			// delete the cached entries of this release
			SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
			sql.delete("callCache", "release = ?", new String[]{String.valueOf(release)});
			SQLiteDBHelper.closeDB(DB_NAME);
		}).start();
	}

	//
	// Internal functions
	//

	public static void autoRefreshCache(Context ctx) {
	}


	//  Fetch and return a fresh copy of the resource collected at the "call" URL
	public static byte[] doCall(String call, String pwd) {
		// pwd goes out as "Basic " + pwd, so it must already be the Base64 credentials token that
		// Basic auth expects.
		return NetworkHelper.httpsGetRawRequest(call, pwd != null? "Basic "+pwd: null);
	}


	//  Post data to the "call" URL and return the answer
	public static byte[] doRPCCall(String call, String postData) {
		return NetworkHelper.httpsPostJSONRequest(call, postData).getBytes();
	}


	/*
	 *  Cache management functions
	 */

	// Return the content of the cached resource or null
	private static byte[] getCachedResponse(Context ctx, String call) {
		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		Cursor cc = sql.query(false, "callCache",
				new String[]{"answ"},
				"call = ?", new String[]{call},
				null, null, "rowid DESC", null);
		byte[] bfr = null;
		if (cc.moveToFirst())
			bfr = cc.getBlob(0);
		cc.close();
		SQLiteDBHelper.closeDB(DB_NAME);

		// handle off-db assets here
		try {
			// Only short blobs can be off-DB references, since a reference is the prefix plus a
			// millisecond count. Any failure in this block, including a read error, returns null.
			if (bfr.length < 200) { // check if actually referencing an asset file stored outside the DB
				String assetID = new String(bfr);
				if (assetID.startsWith(OFF_DB_KEY)) {
					assetID = assetID.replace(OFF_DB_KEY, "");
					File inf = new File(ctx.getFilesDir() + "/Assets/" + assetID);
					bfr = FileUtils.readFileToByteArray(inf);
				}
			}
		}
		catch (Exception e) {
			Timber.e("File read failed %s", e.toString());
			bfr = null;
		}

		return bfr;
	}


	// Return the content of the cached asset file
	private static byte[] getCachedAsset(Context ctx, String call) {
		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		Cursor cc = sql.query(false, "callCache",
				new String[]{"answ"},
				"call = ?", new String[]{call},
				null, null, "rowid DESC", null);
		String filePath = null;
		if (cc.moveToFirst())
			filePath = GRUtils.blobToString(cc.getBlob(0));
		cc.close();
		SQLiteDBHelper.closeDB(DB_NAME);

		if (filePath != null) {
			try {
				// Backslashes become slashes so stored backslash-separated paths resolve under
				// files/Assets.
				String fpath = ctx.getFilesDir().getAbsolutePath() + "/Assets/" + filePath.replace("\\", "/");
				return FileUtils.readFileToByteArray(new File(fpath));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	// Return the file URI of the cached asset
	private static String getCachedAssetURI(Context ctx, String call) {
		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		Cursor cc = sql.query(false, "callCache",
				new String[]{"answ"},
				"call = ?", new String[]{call},
				null, null, "rowid DESC", null);
		String filePath = null;
		if (cc.moveToFirst())
			filePath = GRUtils.blobToString(cc.getBlob(0));
		cc.close();
		SQLiteDBHelper.closeDB(DB_NAME);

		if (filePath != null) {
			try {
				return "file://" + ctx.getFilesDir().getAbsolutePath() + "/Assets/" + filePath.replace("\\", "/");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	// Adds an entry in the cache DB
	private static byte[] saveCachedResponse(Context ctx, String release, String call, byte[] response) {

		if (response == null)
			return null;

		// Bodies over 1048576 bytes go to files/Assets/<currentTimeMillis>. The row then stores
		// only OFF_DB_KEY plus that id, and the caller still gets back the body.
		byte[] answ = response;
		if (response.length > 1024 * 1024) { // answer is too large, let's save it as external file and put in db the fileid.
			String fileID = String.valueOf(System.currentTimeMillis());
			Timber.i("saving assets in storage (asset > 1MB in SQLite DB: %s)", call);

			try {
				File f = new File(ctx.getFilesDir() + "/Assets/" + fileID);
				FileUtils.writeByteArrayToFile(f, response, false);
			}
			catch (IOException ioe) {
				Timber.e("File write failed %s", ioe.toString());
				return null;
			}

			answ = (OFF_DB_KEY + fileID).getBytes();
		}

		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		ContentValues cv = new ContentValues();

		cv.put("release", release);
		cv.put("call", call);
		cv.put("answ", answ);
		// ts is in seconds (GRUtils.getTimestamp), not milliseconds like AUTOREFRESH_PERIOD.
		cv.put("ts", GRUtils.getTimestamp());
		// The fresh answer replaces the one stored for the same call in this release. Rows of other
		// releases stay, and lookups read the newest row for the call.
		sql.delete("callCache", "call = ? AND release = ?", new String[]{call, release});
		sql.insert("callCache", null, cv);

		SQLiteDBHelper.closeDB(DB_NAME);
		return response;
	}


	private static void updateCachedResponse(Context ctx, String call) {
		updateCachedResponse(ctx, call, null);
	}

	// update an entry in the cache DB
	private static void updateCachedResponse(Context ctx, String call, byte[] nwRes) {
		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		ContentValues cv = new ContentValues();
		// With nwRes null only ts changes, which marks the entry fresh and leaves the body as it
		// is.
		if (nwRes != null)
			cv.put("answ", nwRes);
		cv.put("ts",  GRUtils.getTimestamp());
		// Touches every row for this call, whatever its release.
		sql.update("callCache", cv, "call = ?", new String[]{call});
		SQLiteDBHelper.closeDB(DB_NAME);
	}


	// Remove an entry in the cache DB
	private static void removeCachedResponse(Context ctx, String call) {
		SQLiteDatabase sql = SQLiteDBHelper.openDB(ctx, DB_NAME);
		sql.delete("callCache", "call = ?", new String[]{call});
		SQLiteDBHelper.closeDB(DB_NAME);
	}
}
