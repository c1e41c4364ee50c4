/*
 * Serializable value object for a static page holding its slug, title and raw JSON item array, set
 * once in the constructor and read through getters.
 */
package it.drabevan.sybelix.grlib.assets;

import java.io.Serializable;

import org.json.JSONArray;

public class AStaticPage implements Serializable {
    private static final long serialVersionUID = -1007399866848795454L;

    protected String slug;
    protected String title;
    /**
     * Null when the page JSON has no "items" array, because optJSONArray returns null then.
     */
    protected JSONArray items;

    public AStaticPage(String slug, String title, JSONArray items) {
        this.slug = slug;
        this.title = title;
        this.items = items;
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public JSONArray getItems() {
        return items;
    }
}
