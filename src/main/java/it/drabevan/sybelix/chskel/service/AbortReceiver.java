/*
 * Builds and handles intents that cancel background map work. One factory wraps a service intent
 * and the other wraps a track id, and both target this activity with a "type" extra. onCreate
 * reads that type and takes one of two paths. It either stops the wrapped service, or lists the
 * offline regions and sets inactive the one whose metadata TRACK_ID matches. Either way it then
 * finishes, so nothing stays on screen.
 */
package it.drabevan.sybelix.chskel.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import org.json.JSONObject;

/**
 * Handle abort actions in map download (both service and map download).
 */
public class AbortReceiver extends Activity {

    /**
     * The nested service intent travels as an extra, and onCreate hands it unchanged to
     * stopService.
     */
    public static Intent getServiceAbort(Context ctx, Intent serviceIntent) {
        Intent intent = new Intent(ctx, AbortReceiver.class);
        intent.putExtra("type", "service");
        intent.putExtra("service", serviceIntent);
        return intent;
    }


    /**
     * idTrack is compared with each region's TRACK_ID metadata; a null id matches nothing, since
     * optString falls back to "" and "".equals(null) is false.
     */
    public static Intent getMapAbort(Context ctx, String idTrack) {
        Intent intent = new Intent(ctx, AbortReceiver.class);
        intent.putExtra("type", "map");
        intent.putExtra("idTrack", idTrack);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            if ("service".equals(getIntent().getStringExtra("type"))) {
                stopService((Intent) getIntent().getExtras().get("service"));
            } else
            if ("map".equals(getIntent().getStringExtra("type"))) {
                OfflineManager.getInstance(AbortReceiver.this).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                    @Override
                    public void onList(OfflineRegion[] offlineRegions) {
                        for (OfflineRegion reg: offlineRegions)
                            try {
                                // Metadata is parsed as JSON text; a region whose metadata fails
                                // to parse is logged and skipped, and the loop goes on.
                                JSONObject data = new JSONObject(new String(reg.getMetadata()));

                                if (data.optString("TRACK_ID", "").equals(getIntent().getStringExtra("idTrack")))
                                    reg.setDownloadState(OfflineRegion.STATE_INACTIVE);
                            }
                            catch (Exception e) {
                              e.printStackTrace();
                            }
                    }

                    // Listing errors are ignored, so the abort request then has no effect.
                    @Override
                    public void onError(String error) {
                    }
                });
            }
        }

        // finish() is called right after the listing request and does not wait for its callback.
        finish();
    }
}
