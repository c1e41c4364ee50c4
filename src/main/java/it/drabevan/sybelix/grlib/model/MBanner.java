/*
 * Immutable banner with an image and a target URL. The Pair constructor uses first as the image
 * and second as the target.
 */
package it.drabevan.sybelix.grlib.model;

import androidx.core.util.Pair;

import java.io.Serializable;

public class MBanner implements Serializable {
    private static final long serialVersionUID = 1338573441523499745L;

    public final String image, targetUrl;

    public MBanner(String image, String targetUrl) {
        this.image = image;
        this.targetUrl = targetUrl;
    }

    public MBanner(Pair<String, String> banner) {
        this(banner.first, banner.second);
    }
}
