// Stand-in for the Mapbox Maps SDK v9 (renderer): the offline database, holding the regions made in
// this process in memory. Callbacks answer at once on the calling thread.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {
    private static final OfflineManager INSTANCE = new OfflineManager();
    private static final List<OfflineRegion> regions = new ArrayList<>();

    private OfflineManager() {
    }

    public static OfflineManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Never calls onError, and neither does createOfflineRegion, while the SDK's manager reports
     * offline database failures through onError.
     */
    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list;
        synchronized (regions) {
            list = regions.toArray(new OfflineRegion[0]);
        }
        callback.onList(list);
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(definition, metadata);
        synchronized (regions) {
            regions.add(region);
        }
        callback.onCreate(region);
    }

    static void remove(OfflineRegion region) {
        synchronized (regions) {
            regions.remove(region);
        }
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
