/*
 * Gallery view that builds each slide lazily from the gallery_image_item layout and loads its
 * picture through GRUtils.imageLoad, passing along the cached flag.
 */
package it.drabevan.sybelix.grlib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.R;

public class GRSlideMiniGallery extends SlideMiniGallery {

    /**
     * Read only when a slide is first built, so slides built before a change keep the image they
     * already loaded.
     */
    protected boolean cached = false;

    public GRSlideMiniGallery(Context context) {
        super(context);
    }

    public GRSlideMiniGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GRSlideMiniGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    protected Object instantiateGalleryItem(int position, ViewGroup container) {
        // A slide view is inflated, tagged and given the click listener once per position. Later
        // calls reuse the stored view, so its image is not loaded again.
        if (imgs[position].img == null) {
            View view = this.inflater.inflate(R.layout.gallery_image_item, container, false);
            imgs[position].img = view;
            view.setTag(imgs[position].tag);
            view.setOnClickListener(imageListener);
            GRUtils.imageLoad((ImageView) view.findViewById(R.id.imgMain), imgs[position].imgPath, cached);
        }
        container.addView(imgs[position].img, 0);
        return imgs[position].img;
    }
}
