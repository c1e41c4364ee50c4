/*
 * Category of map content with a resource type, identity, name and icon reference. Its icon bitmap
 * is loaded and resized on the first request and then kept in memory. Two parsers map different
 * JSON key sets onto the full constructor.
 */
package it.drabevan.sybelix.grlib.model;

import android.content.Context;
import android.graphics.Bitmap;

import it.drabevan.android.midalib.graphics.ImageHelper;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class MCategory implements Serializable {
    private static final long serialVersionUID = 1338573440500499700L;

    public final String pk, name, slug, icon;
    public final GRInterface.GRResourceType resourceType;

    /**
     * Transient, so it is skipped by serialization and reloaded by getIcon afterwards.
     */
    private transient Bitmap bIcon = null;


    public MCategory(GRInterface.GRResourceType resourceType, String icon) {
        this.resourceType = resourceType;
        this.pk = "";
        this.name = "";
        this.slug = "";
        this.icon = icon;
    }

    public MCategory(GRInterface.GRResourceType resourceType, String name, String icon) {
        this.resourceType = resourceType;
        this.pk = "";
        this.name = name;
        this.slug = "";
        this.icon = icon;
    }

    public MCategory(GRInterface.GRResourceType resourceType, String pk, String name, String slug, String icon) {
        this.resourceType = resourceType;
        this.pk = pk;
        this.name = name;
        this.slug = slug;
        this.icon = icon;
    }

    public Bitmap getIcon(int size, boolean cached, Context context) {
        // Only the first successful call's size and cached flag matter; later calls return the
        // stored bitmap whatever size they ask for. A failed load stores null, so the next call
        // tries again.
        if (bIcon == null) {
            Bitmap newIcon = GRUtils.rawImageLoad(context, icon, cached);
            if (newIcon != null) {
                newIcon = ImageHelper.getResizedBitmap(newIcon, size, size);
            }
            bIcon = newIcon;
        }

        return bIcon;
    }

    /**
     * Id comes from "id_real" and name from "name"; a missing key throws.
     */
    public static MCategory parseJSON(GRInterface.GRResourceType resourceType, JSONObject json, String icon) throws Exception {
        return new MCategory(resourceType, json.getString("id_real"), json.getString("name"), json.getString("slug"), icon);
    }

    /**
     * Same as parseJSON but reads the id from "id" and the name from "label".
     */
    public static MCategory parseGPJSON(GRInterface.GRResourceType resourceType, JSONObject json, String icon) throws Exception {
        return new MCategory(resourceType, json.getString("id"), json.getString("label"), json.getString("slug"), icon);
    }
}
