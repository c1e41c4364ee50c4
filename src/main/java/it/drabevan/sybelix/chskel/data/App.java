package it.drabevan.sybelix.chskel.data;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.drabevan.android.midalib.graphics.AHImageDownloader;
import it.drabevan.android.midalib.helpers.InitHelpers;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.components.ARMixDrawable;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRCache;
import it.drabevan.sybelix.grlib.GRConfig;
import it.drabevan.sybelix.grlib.GRUser;

/**
 * Base Application of the skeleton: holds the preferences and the navigation helper, and sets up
 * the GP client, the cache, the user profile and the image loader. The app subclass supplies its
 * NavigationHelper through createNavigation().
 */
public abstract class App extends Application {

    public static SharedPreferences shPrefs;
    public static NavigationHelper navigation;

    // app language, as GPInterface takes it
    protected String LANGUAGE = "it";

    protected abstract NavigationHelper createNavigation();

    @Override
    public void onCreate() {
        super.onCreate();
        shPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        navigation = createNavigation();

        // the system properties, when set, point the app at another server (runs and tests)
        GPInterface.init(System.getProperty("vieviandante.endpoint", getString(R.string.gp_endpoint)),
                System.getProperty("vieviandante.token", getString(R.string.gp_token)));
        initLocale();
        GRConfig.setGPCategories();
        GRCache.init(this);
        GRUser.initProfile(shPrefs);

        ARMixDrawable.initPaint(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AHImageDownloader(this))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build());
    }

    // runs on every splash resume
    public void initLocale() {
        GPInterface.setLanguage(LANGUAGE);
    }

    // runs on a background thread once the permissions are granted: no UI here
    public void initWithPermission() {
        InitHelpers.initEXTDATAPATH(this);
        InitHelpers.initCACHEDATAPATH(this);
    }

    public static DisplayImageOptions bannerDisplayOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }
}
