// Stand-in for the Mapbox Maps SDK v9 (renderer), offline plugin: a download makes the region in
// OfflineManager at once and reports onCreate then onSuccess to every listener, on the calling
// thread (no tiles, no progress notification).
package com.mapbox.mapboxsdk.plugins.offline.offline;

import android.content.Context;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflinePlugin {
    private static OfflinePlugin instance;
    private final Context context;
    private final List<OfflineDownloadChangeListener> listeners = new CopyOnWriteArrayList<>();

    private OfflinePlugin(Context context) {
        this.context = context;
    }

    public static synchronized OfflinePlugin getInstance(Context context) {
        if (instance == null)
            instance = new OfflinePlugin(context.getApplicationContext());
        return instance;
    }

    public void addOfflineDownloadStateChangeListener(OfflineDownloadChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOfflineDownloadStateChangeListener(OfflineDownloadChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Here the download ends within this call: the region is created and listeners get onCreate
     * then onSuccess, with no tiles fetched and no onProgress, unlike the plugin's background
     * download service.
     */
    public void startDownload(OfflineDownloadOptions options) {
        OfflineManager.getInstance(context).createOfflineRegion(options.definition(), options.metadata(),
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        for (OfflineDownloadChangeListener l : listeners)
                            l.onCreate(options);
                        for (OfflineDownloadChangeListener l : listeners)
                            l.onSuccess(options);
                    }

                    @Override
                    public void onError(String error) {
                        for (OfflineDownloadChangeListener l : listeners)
                            l.onError(options, "region", error);
                    }
                });
    }
}
