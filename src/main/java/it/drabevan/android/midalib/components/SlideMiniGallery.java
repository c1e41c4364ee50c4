/*
 * Shows a swipeable image gallery: the view inflates gallery_pager, whose ViewPager pages through
 * images loaded by path with Universal Image Loader, above a row of indicator images that mark the
 * current page. An initGallery call fills imgs and an optional default view. Then setupIndicators
 * builds one indicator per page and selects page 0, and setupPager installs an adapter whose page
 * count is the indicator count, so the two must run in that order. When a default view is given it
 * is page 0 and every image moves up one page. Page changes and clicks report the tag of the shown
 * item to the GalleryListener.
 */
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.R;

public class SlideMiniGallery extends RelativeLayout {

    /**
     * Callbacks receive the tag of the page: the image path unless tags were passed to
     * initGallery, or the default view's own tag for page 0.
     */
    public static interface GalleryListener {
        void onImageChanged(Object tag);
        void onImageClick(Object tag);
    }

    protected LayoutInflater inflater;
    protected ImageView[] indicators;
    protected GalleryImage[] imgs;
    /**
     * Drawable resource ids used for the indicator of the selected page and for all other
     * indicators.
     */
    protected int onR, offR;
    protected View defaultView;
    protected GalleryListener listener = null;
    /**
     * Tag of the page last selected, set in onPageSelected before the listener is called.
     */
    protected Object currentTag;

    public static class GalleryImage {
        /**
         * Inflated page view, cached by instantiateGalleryItem and cleared by destroyItem, so a
         * page the pager drops is inflated and loaded again when it comes back.
         */
        public View img;
        public final String imgPath;
        public final Object tag;

        /**
         * The path doubles as the tag.
         */
        public GalleryImage(String path) {
            imgPath = path;
            tag = path;
        }

        public GalleryImage(String path, Object t) {
            imgPath = path;
            tag = t;
        }
    }

    public SlideMiniGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SlideMiniGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlideMiniGallery(Context context) {
        super(context);
        initView();
    }

    /**
     * Called from every constructor; the pageListener field initializer has already run by then,
     * so the listener handed to the pager is not null.
     */
    protected void initView() {
        inflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the pager and the llPages row children of the gallery.
        inflater.inflate(R.layout.gallery_pager, this);
        ((ViewPager)findViewById(R.id.pager)).setOnPageChangeListener(pageListener);
    }

    public void setGalleryListener(GalleryListener gl) {
        listener = gl;
    }

    protected ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            // Only the indicator at the selected index gets the on image.
            for (int j = 0; j < indicators.length; j++)
                if (j == i)
                    indicators[j].setImageResource(onR);
                else
                    indicators[j].setImageResource(offR);

            // Example: with a default view and three images there are four pages, and page 2 maps
            // to imgs[1]; without one, page 2 maps to imgs[2].
            if (defaultView != null && i == 0)
                currentTag = defaultView.getTag();
            else
                currentTag = imgs[correctImagePosition(i)].tag;

            // The listener is told only when there is at least one page.
            if (listener != null && indicators != null && indicators.length > 0)
            {
                if (defaultView != null && i == 0)
                    listener.onImageChanged(defaultView.getTag());
                else
                    listener.onImageChanged(imgs[correctImagePosition(i)].tag);
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Both image pages and the default view use this, passing the clicked view's tag, which
     * instantiateGalleryItem sets for image pages.
     */
    protected OnClickListener imageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onImageClick(v.getTag());
        }
    };

    /**
     * imagePaths must not be empty, because setupIndicators selects page 0 right away and with no default
     * view that page reads imgs[0].
     */
    public void initGallery(String[] imagePaths, int on, int off){
        onR = on;
        offR = off;
        defaultView = null;
        // Each path becomes its own tag.
        imgs = new GalleryImage[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++)
            imgs[i] = new GalleryImage(imagePaths[i]);
        setupIndicators();
        setupPager();
    }

    public void initGallery(String[] imagePaths, Object[] tags, int on, int off){
        initGallery(null, imagePaths, tags, on, off);
    }

    /**
     * tags must have at least as many entries as imagePaths. A null defaultView gives the same result as
     * the overload without one.
     */
    public void initGallery(View defaultView, String[] imagePaths, Object[] tags, int on, int off){
        onR = on;
        offR = off;
        // Replaces any default view from an earlier call.
        this.defaultView = defaultView;
        imgs = new GalleryImage[imagePaths.length];
        for (int i = 0; i < imagePaths.length; i++)
            imgs[i] = new GalleryImage(imagePaths[i], tags[i]);
        setupIndicators();
        setupPager();
    }

    public Object getCurrentTag() {
        return currentTag;
    }

    protected void setupIndicators() {
        // One indicator per page: the images plus the default view if there is one.
        indicators = new ImageView[imgs.length + (defaultView != null ? 1 : 0)];
        LinearLayout ll = (LinearLayout)findViewById(R.id.llPages);
        // Clears indicators from an earlier initGallery so repeated calls do not pile up in the
        // row.
        ll.removeAllViews();
        for (int i = 0; i < indicators.length; i++) {
            // Inflated with no parent, so the root layout attributes of gallery_indicator are
            // dropped and addView gives it the row's default layout params.
            indicators[i] = (ImageView)inflater.inflate(R.layout.gallery_indicator, null);
            ll.addView(indicators[i]);
        }
        // Selecting page 0 here marks the first indicator, sets currentTag and notifies the
        // listener before the adapter is installed.
        pageListener.onPageSelected(0);
        findViewById(R.id.llPages).setVisibility(showIndicators() ? View.VISIBLE : View.GONE);
    }

    protected void setupPager() {
        ((ViewPager)findViewById(R.id.pager)).setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object obj) {
                // Pages are their own keys: instantiateItem returns the page view itself.
                return view.equals(obj);
            }

            @Override
            public int getCount() {
                return indicators.length;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
                // The default view is kept for reuse and has no cache slot to clear.
                if (defaultView != null && position == 0)
                    return;
                // Skips positions that have no matching entry in imgs.
                if (imgs.length <= correctImagePosition(position))
                    return;
                imgs[correctImagePosition(position)].img = null;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0 && defaultView != null) {
                    // The pager can ask for page 0 again while the default view is still attached,
                    // and adding a view that already has a parent throws, so it is added only when
                    // it has none.
                    if (defaultView.getParent() == null)
                    {
                        container.addView(defaultView, 0);
                        defaultView.setOnClickListener(imageListener);
                    }
                    return defaultView;
                }

                return instantiateGalleryItem(correctImagePosition(position), container);
            }
        });
    }

    /**
     * Subclasses may return another layout; it must contain an ImageView with id imgMain, which
     * instantiateGalleryItem loads the image into.
     */
    protected int getItemLayout() {
        return R.layout.gallery_image_item;
    }

    protected Object instantiateGalleryItem(int position, final ViewGroup container) {
        // Inflates and starts the image load only on the first request or after destroyItem has
        // cleared the cache.
        if (imgs[position].img == null) {
            GalleryImage im = imgs[position];
            // Passing false keeps the view detached so it can be added below at index 0.
            View itemView = inflater.inflate(getItemLayout(), container, false);
            im.img = itemView;
            itemView.setTag(imgs[position].tag);
            itemView.setOnClickListener(imageListener);
            ImageLoader.getInstance().displayImage(imgs[position].imgPath, (ImageView) itemView.findViewById(R.id.imgMain));
        }
        container.addView(imgs[position].img, 0);
        return imgs[position].img;
    }

    // When a default view is set it occupies page 0, shifting the images by one
    protected int correctImagePosition(int i) {
        return i - (defaultView != null ? 1 : 0);
    }

    /**
     * Subclasses may return false to hide the indicator row; the indicators are still built and
     * updated.
     */
    protected boolean showIndicators() {
        return true;
    }
}
