// Stand-in for the Mapbox Maps SDK v9 (renderer): a stored offline region (no tiles are stored).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;

    private final OfflineRegionDefinition definition;
    private final byte[] metadata;

    OfflineRegion(OfflineRegionDefinition definition, byte[] metadata) {
        this.definition = definition;
        this.metadata = metadata;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    /** The stand-in's downloads are already over, so there is nothing to stop. */
    public void setDownloadState(int state) {
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        OfflineManager.remove(this);
        callback.onDelete();
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
