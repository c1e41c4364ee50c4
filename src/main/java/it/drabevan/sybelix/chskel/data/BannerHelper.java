/*
 * Shows a rotating banner image inside a fragment's layout and opens the current banner's target
 * URL on tap. The helper registers itself as a lifecycle observer. Each resume calls loadBanner,
 * which fetches the banner list once on a background thread or reuses it; setupBanner then sizes
 * the view and starts swapBanner, a runnable that reposts itself on the Handler every
 * BANNER_DELAY. Each pause removes that runnable and interrupts a running fetch. The list and the
 * current index are shared by the fetch thread, the rotation runnable and the click listener.
 */
package it.drabevan.sybelix.chskel.data;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.model.MBanner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BannerHelper implements LifecycleObserver {
    private Activity activity;
    private final ImageView imgBanner;
    private Handler hnd;
    private List<MBanner> banners = null;
    /**
     * -1 means nothing shown yet; swapBanner increments before reading, so its first run shows
     * index 0.
     */
    private int bannerIdx = -1;
    /**
     * Each run reposts itself, forming a loop that only onPause's removeCallbacks ends; it is
     * started only by setupBanner after checking the list is non-empty.
     */
    protected Runnable swapBanner = new Runnable() {
        @Override
        public void run() {
            if (imgBanner == null) return;
            bannerIdx++;
            // Wraps around; with three banners the index runs 0, 1, 2, 0.
            if (bannerIdx >= banners.size()) bannerIdx = 0;
            final ImageLoader il = ImageLoader.getInstance();
            il.displayImage(banners.get(bannerIdx).image, imgBanner, App.bannerDisplayOptions(), GRUtils.fallbacksImageLoaderListener);

            hnd.postDelayed(swapBanner, AppConfig.BANNER_DELAY);
        }
    };
    private GPInterface.BannerSection section;
    private Thread thr;

    public BannerHelper(Fragment fragment, GPInterface.BannerSection section) {
        // The fragment's view must already exist, so the helper has to be built after the view is
        // created.
        imgBanner = ((ImageView) fragment.getView().findViewById(R.id.imgBanner));
        // Without a banner view nothing else is set up and no observer is registered, so the
        // lifecycle methods are never called.
        if (imgBanner == null) return;
        this.activity = fragment.getActivity();
        this.section = section;

        imgBanner.setOnClickListener(view -> {
            // Guards taps that arrive before a list is loaded.
            if (banners == null || bannerIdx >= banners.size()) {
                return;
            }
            if (StringUtils.isNotEmpty(banners.get(bannerIdx).targetUrl)) {
                IntentHelper.openWeb(imgBanner.getContext(), banners.get(bannerIdx).targetUrl);
            }
        });
        hnd = new Handler();
        fragment.getLifecycle().addObserver(this);
        if (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            loadBanner();
        }
    }

    /**
     * The list is fetched only once; later resumes reuse it and restart the rotation. The fetch
     * runs off the UI thread, once at a time: a fetch in progress shows the banner itself unless a
     * pause has interrupted it. Offline, the list is empty and the banner stays hidden.
     */
    protected void loadBanner() {
        // A fetch that is still running and not interrupted will show the banner itself, so no
        // second thread is started.
        if (thr != null && thr.isAlive() && !thr.isInterrupted()) return;
        if (banners == null) {
            if (HardwareHelper.isDeviceOnline(activity)) {
                thr = new Thread(()-> {
                    bannerIdx = -1;
                    // In this mode only the HOME section gets banners; every other section gets an
                    // empty list and stays hidden.
                    if (AppConfig.IS_GEOROUTER) {
                        if (section == GPInterface.BannerSection.HOME) {
                            banners = GRInterface.getBanners(activity, GRInterface.getMainDomain());
                        } else {
                            banners = new ArrayList<>();
                        }
                    } else {
                        banners = GPInterface.getBanners(section, null);
                    }
                    if (imgBanner!=null && activity!=null && !Thread.currentThread().isInterrupted()) {
                        // setupBanner touches views, so it is posted back to the UI thread; a fetch
                        // interrupted by onPause leaves it to the next resume.
                        activity.runOnUiThread(this::setupBanner);
                    }
                });
                thr.start();
            } else {
                // Offline, the empty list is set synchronously on the calling thread, and nothing
                // is fetched again while it is kept.
                bannerIdx = -1;
                banners = new ArrayList<>();
                setupBanner();
            }
        } else {
            setupBanner();
        }
    }

    protected void setupBanner() {
        if (imgBanner==null) return;
        // Hides the view first so an empty list leaves it gone; findViewById on a view returns
        // that view itself when the id matches.
        imgBanner.findViewById(R.id.imgBanner).setVisibility(View.GONE);
        if (banners!=null && banners.size()>0) {
            imgBanner.setVisibility(View.VISIBLE);
            // Height follows the view's width through the configured ratio.
            ViewHelper.setViewHeightByRatio(imgBanner, AppConfig.BANNER_RATIO);
            swapBanner.run();
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        loadBanner();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (hnd!=null) hnd.removeCallbacks(swapBanner);
        // The interrupt flag is checked only after the fetch returns, so the list is still stored
        // and is shown on the next resume.
        if (thr!=null) thr.interrupt();
    }
}
