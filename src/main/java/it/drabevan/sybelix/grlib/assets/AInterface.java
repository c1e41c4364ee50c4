/*
 * Loads a static page from the app's bundled assets. It opens the JSON file chosen by slug and
 * language, reads it as text and wraps it in an AStaticPage; any failure is printed and returns
 * null.
 */
package it.drabevan.sybelix.grlib.assets;

import android.content.Context;

import it.drabevan.sybelix.grlib.GRInterface;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AInterface {

    public static AStaticPage loadPageFromAssets(Context context, String slug) {
        return loadPageFromAssets(context, slug, GRInterface.getLanguage());
    }

    public static AStaticPage loadPageFromAssets(Context context, String slug, String language) {
        // The language is lowercased to build the path, so slug "info" with language "IT" opens
        // pages/info_it.json.
        try (InputStream in = context.getAssets().open("pages/" + slug + '_' + language.toLowerCase() + ".json")) {
            JSONObject json = new JSONObject(IOUtils.toString(in, Charset.defaultCharset()));
            return new AStaticPage(slug, json.optString("title"), json.optJSONArray("items"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
