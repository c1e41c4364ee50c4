/*
 * A horizontal image gallery with a row of page indicators below it, built from the gallery_pager
 * layout inflated into this view. The constructors only wire the page listener, so initGallery
 * must be called before the gallery can show anything. initGallery stores the indicator drawables
 * and the GalleryListener, makes one empty GalleryImage slot per page, then builds the indicators
 * and the adapter. The adapter asks the listener for each bitmap only when a page is built, caches
 * that page's view in its slot, and clears the slot when the pager drops the page, so a page that
 * comes back loads its bitmap again.
 */
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.drabevan.android.midalib.R;

public class BinarySlideMiniGallery extends RelativeLayout {
    protected GalleryImage[] imgs;
    protected ImageView[] indicators;
    protected LayoutInflater inflater;
    protected int onR;
    protected int offR;
    protected GalleryListener listener = null;

    protected ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Marks the selected page and resets every other indicator, so only one indicator
            // shows onR at a time; with three pages and position 1, the indicators get offR, onR,
            // offR.
            for (int i = 0; i< indicators.length; i++){
                if (i == position){
                    indicators[i].setImageResource(onR);
                }else{
                    indicators[i].setImageResource(offR);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    protected OnClickListener imageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the page position set when the page view was built; listener is called
            // with no null check, so initGallery needs a non-null listener.
            listener.onImageClick((int)v.getTag());
        }
    };

    public BinarySlideMiniGallery(Context context) {
        super(context);
        initView();
    }

    public BinarySlideMiniGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BinarySlideMiniGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected void initView(){
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.gallery_pager,this);
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        // Only the listener is attached here; the adapter is set later by initGallery, once the
        // page count is known.
        pager.setOnPageChangeListener(pageListener);
    }

    public void initGallery(int n, GalleryListener listener, int onR, int offR){
        this.onR = onR;
        this.offR = offR;
        this.listener = listener;
        imgs = new GalleryImage[n];
        for (int i=0; i<imgs.length; i++){
            imgs[i] = new GalleryImage();
        }
        // Indicators are built before the adapter because getCount reads indicators.length.
        setupIndicators();
        setupPager();
    }

    protected void setupIndicators(){
        indicators = new ImageView[imgs.length];
        LinearLayout pages = (LinearLayout)findViewById(R.id.llPages);
        // Clears indicators from an earlier initGallery call so repeated calls do not stack rows.
        pages.removeAllViews();
        for (int i=0; i<indicators.length; i++){
            indicators[i] = (ImageView)inflater.inflate(R.layout.gallery_indicator,null);
            pages.addView(indicators[i]);
        }
        // Marks the first page as selected at start; when n is 0 the loop inside runs zero times
        // and nothing is marked.
        pageListener.onPageSelected(0);
    }

    protected void setupPager(){
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so a page matches its key only by
                // identity with that view.
                return view.equals(object);
            }

            @Override
            public int getCount() {
                return indicators.length;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
                // Clearing the cached view makes the next instantiateGalleryItem for this position
                // inflate a new one and call loadImage again.
                imgs[position].img = null;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return instantiateGalleryItem(position,container);
            }
        });
    }

    protected Object instantiateGalleryItem(int position, ViewGroup container){
        // A slot that still holds a view is reused as is, and loadImage is not called again.
        if (imgs[position].img == null){
            //forge image
            GalleryImage obj = imgs[position];
            obj.img = inflater.inflate(R.layout.gallery_image_item,container,false);
            obj.img.setTag(position);
            obj.img.setOnClickListener(imageListener);
            ((ImageView)obj.img.findViewById(R.id.imgMain)).setImageBitmap(listener.loadImage(position));
        }
        // Re-adds the cached or new view to the pager container on each call.
        container.addView(imgs[position].img,0);
        return imgs[position].img;
    }

    public interface GalleryListener{
        Bitmap loadImage(int position);
        void onImageClick(int position);
    }

    public static class GalleryImage{
        public View img;
    }
}
