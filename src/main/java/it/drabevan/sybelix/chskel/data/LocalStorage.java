/*
 * Keeps a record, in the App.shPrefs preferences, of which offline content is installed for each
 * area: boolean flags for POIs, accommodations and services, and JSON objects keyed by pk for
 * tracks, tours and maps. Installed comprensori are held in one JSON object that is not tied to
 * any area. Per-area keys start with the comprensorio pk and an underscore, or have no prefix when
 * the comprensorio is null. Confirmation dialogs wrap each delete and download. Deletes clear the
 * record and a named GRCache cache. Data downloads are handed to DataDownloaderService through an
 * intent, while a track's map tiles go through the Mapbox OfflinePlugin with TRACK_ID metadata,
 * which startMapDelete later reads back to find the region.
 */
package it.drabevan.sybelix.chskel.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.plugins.offline.model.NotificationOptions;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener;
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin;

import it.drabevan.android.midalib.helpers.SerializationHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.service.DataDownloaderService;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRCache;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;
import it.drabevan.sybelix.grlib.model.lites.MTourLite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all state lives in shared preferences and is shared by every
 * caller in the process.
 */
public class LocalStorage {

    /**
     * Key suffixes for the three per-area boolean flags; the full key is COMPRENSORI_PREFIX plus
     * the suffix.
     */
    private static final String OFFLINE_POIS_FLAG = "offlinePOIs";
    private static final String OFFLINE_ACCOMODATIONS_FLAG = "offlineAccomodations";
    private static final String OFFLINE_SERVICES_FLAG = "offlineServices";
    private static final String OFFLINE_MAPS = "offlineMaps";

    /**
     * Key suffixes for per-area preference strings that each hold a serialized JSON object, keyed
     * by the pk of the stored item.
     */
    private static final String OFFLINE_TRACKS_DB = "offlineTracks";
    private static final String OFFLINE_TOURS_DB = "offlineTours";

    /**
     * Used without a prefix, so one object lists the installed comprensori of every area.
     */
    private static final String OFFLINE_COMPRENSORI_DB = "offlineComprensori";

    public static Runnable offlineNotification;

    /**
     * Builds the per-area key prefix. For example, a comprensorio with pk 12 gives the tracks key
     * "12_offlineTracks", while a null comprensorio gives just "offlineTracks", so null means the
     * default area and never collides with a prefixed area.
     */
    private static String COMPRENSORI_PREFIX(MComprensorio c){
        if(c==null)
            return "";

        return c.pk+"_";
    }

    /**
     * Reports true while "wip_download" holds any string. The map download listener writes the
     * track pk there in onCreate and null when the download ends; on Android, putString with null
     * removes the key.
     */
    public static boolean isSomethingDownloading(){
        String wip = App.shPrefs.getString("wip_download", null);

        return wip != null;
    }

    /**
     * Pass null to clear the marker, or any string to mark a download in progress.
     */
    public static void setSomethingDownloading(String wip){
        App.shPrefs.edit().putString("wip_download", wip).apply();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read straight after this already sees the new flag.
     */
    public static void setInstalledPOIs(boolean status, MComprensorio comprensorio){
        App.shPrefs.edit().putBoolean(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_POIS_FLAG, status).apply();
    }

    public static void setInstalledAccomodations(boolean status, MComprensorio comprensorio){
        App.shPrefs.edit().putBoolean(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_ACCOMODATIONS_FLAG, status).apply();
    }

    public static void setInstalledServices(boolean status, MComprensorio comprensorio){
        App.shPrefs.edit().putBoolean(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_SERVICES_FLAG, status).apply();
    }

    /**
     * Read-modify-write of the area's tracks object: parse the stored JSON, or start from an empty
     * object, then put this track under its pk and save. Saving a pk that is already present
     * replaces its entry. The category is stored next to the track because getInstalledTrack needs
     * both to fetch the full resource again. If the stored string is not valid JSON, the exception
     * is caught and nothing is saved.
     */
    public static void setInstalledTrack(MBase track, MComprensorio comprensorio){
        try {
            JSONObject dbTracks = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TRACKS_DB, "{}"));
            JSONObject serialization = new JSONObject();
            serialization.put("track", SerializationHelpers.serializeStringB64(track));
            serialization.put("category", SerializationHelpers.serializeStringB64(track.category));
            dbTracks.put(track.pk, serialization);
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TRACKS_DB, dbTracks.toString()).apply();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Records that a map exists for the track. Only the presence of the key matters, and the value
     * is always true; setUninstalledMap removes the key.
     */
    private static void setInstalledMap(String trackPk, MComprensorio comprensorio){
        try {
            JSONObject maps = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_MAPS, "{}"));
            maps.put(trackPk, true);
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_MAPS, maps.toString()).apply();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Stores only the lite tour model. getInstalledTour later turns each entry back into a full
     * MTour through the current interface.
     */
    public static void setInstalledTour(MTourLite tour, MComprensorio comprensorio){
        try {
            JSONObject dbTours = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TOURS_DB, "{}"));

            dbTours.put(tour.pk, SerializationHelpers.serializeStringB64(tour));

            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TOURS_DB, dbTours.toString()).apply();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Stored in the global object, not under an area prefix, because it lists the areas
     * themselves; saving a pk that is already present replaces its entry.
     */
    public static void setInstalledComprensorio(MComprensorio comprensorio){
        try {
            JSONObject comprensori = new JSONObject(App.shPrefs.getString(OFFLINE_COMPRENSORI_DB, "{}"));

            comprensori.put(comprensorio.pk, SerializationHelpers.serializeStringB64(comprensorio));

            App.shPrefs.edit().putString(OFFLINE_COMPRENSORI_DB, comprensori.toString()).apply();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Removing a pk that is not stored leaves the object unchanged, but it is still written back.
     */
    private static void setUninstalledTrack(String trackId, MComprensorio comprensorio){
        try {
            JSONObject trackList = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TRACKS_DB, "{}"));
            trackList.remove(trackId);
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TRACKS_DB, trackList.toString()).apply();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private static void setUninstalledMap(String trackId, MComprensorio comprensorio){
        try {
            JSONObject maps = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_MAPS, "{}"));
            maps.remove(trackId);
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_MAPS, maps.toString()).apply();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * getBoolean throws ClassCastException when the key holds a non-boolean value; the catch turns
     * that, and any other failure, into "not offline".
     */
    public static boolean arePOIsOffline(MComprensorio comprensorio){
        try {
            return App.shPrefs.getBoolean(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_POIS_FLAG, false);
        }catch (Exception e){
            return false;
        }
    }

    public static boolean areAccomodationsOffline(MComprensorio comprensorio){
        try {
            return App.shPrefs.getBoolean(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_ACCOMODATIONS_FLAG, false);
        }catch (Exception e){
            return false;
        }
    }

    public static boolean areServicesOffline(MComprensorio comprensorio){
        try {
            return App.shPrefs.getBoolean(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_SERVICES_FLAG, false);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Checks only whether the pk is a key in the area's tracks object, without deserializing the
     * entry, so a damaged entry still counts as offline.
     */
    public static boolean isTrackOffline(String trackId, MComprensorio comprensorio){
        try {
            JSONObject trackList = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TRACKS_DB, "{}"));
            return trackList.has(trackId);
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same presence-only check as isTrackOffline, against the area's tours object.
     */
    public static boolean isTourOffline(String tourId, MComprensorio comprensorio){
        try {
            JSONObject tourList = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TOURS_DB, "{}"));
            return tourList.has(tourId);
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks in the global comprensori object, so the answer does not depend on any area prefix.
     */
    public static boolean isComprensorioOffline(String comprensorioId){
        try {
            JSONObject comprensoriList = new JSONObject(App.shPrefs.getString(OFFLINE_COMPRENSORI_DB, "{}"));
            return comprensoriList.has(comprensorioId);
        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deserializes each stored Base64 value back into an MComprensorio. The list order follows the
     * JSONObject's key iteration, which the insertion order does not fix. If a JSONException
     * happens partway through, the comprensori already added are still returned.
     */
    public static List<MComprensorio> getInstalledComprensori(){
        List<MComprensorio> comprensori = new ArrayList<>();
        try {
            JSONObject comprensoriFile = new JSONObject(App.shPrefs.getString(OFFLINE_COMPRENSORI_DB, "{}"));
            Iterator<String> nameItr = comprensoriFile.keys();
            while(nameItr.hasNext()) {
                String pk = nameItr.next();
                MComprensorio comprensorio = (MComprensorio) SerializationHelpers.deserializeStringB64(comprensoriFile.getString(pk));
                comprensori.add(comprensorio);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return comprensori;
    }

    /**
     * For each stored lite tour, fetches the full tour by pk and category. In GeoRouter mode it
     * uses GRInterface with the comprensorio's URL, or the main domain when the comprensorio is
     * null; otherwise it uses GPInterface with the comprensorio itself.
     */
    public static List<MTour> getInstalledTour(Context context, MComprensorio comprensorio){
        List<MTour> tours = new ArrayList<>();
        try {
            JSONObject offlineToursList = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TOURS_DB, "{}"));
            Iterator<String> nameItr = offlineToursList.keys();
            while(nameItr.hasNext()) {
                String pk = nameItr.next();
                MTourLite tourLite = (MTourLite) SerializationHelpers.deserializeStringB64(offlineToursList.getString(pk));
                MTour tour;
                if(AppConfig.IS_GEOROUTER)
                    tour = GRInterface.getTour(context, tourLite.pk, tourLite.category, true, comprensorio==null?GRInterface.getMainDomain():comprensorio.url());
                else
                    tour = GPInterface.getTour(context, tourLite.pk, tourLite.category, true, comprensorio);
                // Tours that cannot be fetched come back as null and are left out, so the list can
                // be shorter than the stored set.
                if(tour != null)
                    tours.add(tour);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return tours;
    }

    public static List<MTrack> getInstalledTrack(Context context, MComprensorio comprensorio){
        List<MTrack> tracks = new ArrayList<>();
        try {
            JSONObject offlineTracksList = new JSONObject(App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio)+OFFLINE_TRACKS_DB, "{}"));
            Iterator<String> nameItr = offlineTracksList.keys();
            while(nameItr.hasNext()) {
                String pk = nameItr.next();
                // Each entry is an object with "track" and "category" fields, as written by
                // setInstalledTrack; both are needed for the lookup below.
                MBase track = (MBase) SerializationHelpers.deserializeStringB64(offlineTracksList.getJSONObject(pk).getString("track"));
                MCategory category = (MCategory) SerializationHelpers.deserializeStringB64(offlineTracksList.getJSONObject(pk).getString("category"));
                MTrack realTrack;
                if(AppConfig.IS_GEOROUTER)
                    realTrack = (MTrack) GRInterface.getResource(context, category, track.pk, true, comprensorio==null?GRInterface.getMainDomain():comprensorio.url());
                else
                    realTrack = (MTrack) GPInterface.getResource(context, category, track.pk, true, comprensorio);
                // Tracks flagged inTour are left out, so the result lists only standalone tracks.
                if(!realTrack.inTour)
                    tracks.add(realTrack);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * The dialog cannot be cancelled, so only the two buttons close it, and "no" does nothing. On
     * "yes" the flag is cleared and the "pois" cache is emptied before the callback runs, so a
     * callback that refreshes the screen already sees the removed state.
     */
    public static void startPOIDeleteUI(final Context context, final MComprensorio comprensorio, final Runnable callback){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.ofd_confirm_title))
                .setMessage(context.getString(R.string.ofd_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.setInstalledPOIs(false, comprensorio);
                    GRCache.cleanCache(context, "pois");
                    if(callback!=null)
                        callback.run();
                    Toast.makeText(context, R.string.ofd_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Same flow as startPOIDeleteUI, for the accommodations flag and the "accomodations" cache.
     */
    public static void startAccomodationDeleteUI(final Context context,  final MComprensorio comprensorio, final Runnable callback){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.ofd_confirm_title))
                .setMessage(context.getString(R.string.ofd_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.setInstalledAccomodations(false, comprensorio);
                    GRCache.cleanCache(context, "accomodations");
                    if(callback!=null)
                        callback.run();
                    Toast.makeText(context, R.string.ofd_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Same flow as startPOIDeleteUI, for the services flag and the "services" cache.
     */
    public static void startServiceDeleteUI(final Context context,  final MComprensorio comprensorio, final Runnable callback){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.ofd_confirm_title))
                .setMessage(context.getString(R.string.ofd_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.setInstalledServices(false, comprensorio);
                    GRCache.cleanCache(context, "services");
                    if(callback!=null)
                        callback.run();
                    Toast.makeText(context, R.string.ofd_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * On "yes" it removes the track record and its "route_" plus id cache, then starts the
     * asynchronous map deletion. The callback and the toast therefore run before the map region is
     * actually gone.
     */
    public static void startTrackDeleteUI(final Context context, final String trackId, final MComprensorio comprensorio, final Runnable callback){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.ofd_confirm_title))
                .setMessage(context.getString(R.string.ofd_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.setUninstalledTrack(trackId, comprensorio);
                    GRCache.cleanCache(context, "route_" + trackId);
                    LocalStorage.startMapDelete(context, trackId, comprensorio);
                    if(callback!=null)
                        callback.run();
                    Toast.makeText(context, R.string.ofd_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Lists every offline region and matches it to the track through the TRACK_ID that
     * startMapDownload wrote into its metadata. More than one matching region is deleted one by
     * one.
     */
    public static void startMapDelete(final Context ctx, final String pkTrack, final MComprensorio comprensorio){
        OfflineManager manager = OfflineManager.getInstance(ctx);

        // Query the DB asynchronously
        manager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for(OfflineRegion region : offlineRegions){
                    try{
                        // Uses the default charset, the same one getBytes used when the metadata
                        // was written. Regions whose metadata is not JSON throw, and the catch
                        // below skips them.
                        String trackId = new JSONObject(new String(region.getMetadata())).optString("TRACK_ID", "");
                        if(trackId.equals(pkTrack)){
                            // The map record is removed as soon as a region matches, before
                            // region.delete reports back, and delete errors are ignored, so the
                            // record can be gone while tiles remain.
                            LocalStorage.setUninstalledMap(pkTrack, comprensorio);
                            region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                @Override
                                public void onDelete() {

                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        }
                    }catch (Exception e){ e.printStackTrace(); }
                }
            }

            @Override
            public void onError(String error) {

            }
        });

    }

    /**
     * The toast confirms only that the download was handed to the service, not that it finished.
     */
    public static void startTrackDownloadUI(final Context context, final MTrack track, final MTour tour, final MComprensorio comprensorio){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.off_confirm_title))
                .setMessage(context.getString(R.string.off_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.startTrackDownload(context, track, tour, comprensorio);
                    Toast.makeText(context, R.string.off_start_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Same dialog as startTrackDownloadUI, starting the POIs download for the area.
     */
    public static void startPOIsDownloadUI(final Context context, final MComprensorio comprensorio){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.off_confirm_title))
                .setMessage(context.getString(R.string.off_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.startPOIsDownload(context, comprensorio);
                    Toast.makeText(context, R.string.off_start_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Same dialog as startTrackDownloadUI, starting the accommodations download for the area.
     */
    public static void startAccomodationsDownloadUI(final Context context, final MComprensorio comprensorio){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.off_confirm_title))
                .setMessage(context.getString(R.string.off_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.startAccomodationsDownload(context, comprensorio);
                    Toast.makeText(context, R.string.off_start_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Same dialog as startTrackDownloadUI, starting the services download for the area.
     */
    public static void startServicesDownloadUI(final Context context, final MComprensorio comprensorio){
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.off_confirm_title))
                .setMessage(context.getString(R.string.off_confirm_message))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    LocalStorage.startServicesDownload(context, comprensorio);
                    Toast.makeText(context, R.string.off_start_done, Toast.LENGTH_SHORT).show();
                }).create().show();
    }

    /**
     * Downloads the map tiles covering a track's lines. The name and TRACK_ID metadata go into the
     * region so startMapDelete can find it later. If building the metadata fails, the method
     * returns and nothing is downloaded.
     */
    public static void startMapDownload(final Context ctx, final MTrack track, final MComprensorio comprensorio){
        byte[] metadata;
        try {
            JSONObject jsonMetadata = new JSONObject();
            jsonMetadata.put("FIELD_REGION_NAME", track.name);
            jsonMetadata.put("TRACK_ID", track.pk);
            String json = jsonMetadata.toString();
            metadata = json.getBytes();
        } catch (Exception e) {
            return ;
        }

        // The region is the single bounding box that merges the boxes of all the track's lines.
        LatLngBounds bounds = BBoxHelper.mergeBBoxMy(track.lines);

        // Create offline definition using the current
        // style and the bounding box of the track
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                AppConfig.MAPBOX_STYLE, bounds, AppConfig.MAP_OFFLINE_MIN_ZOOM, AppConfig.MAP_OFFLINE_MAX_ZOOM, ctx.getResources().getDisplayMetrics().density);

        // Options for the notification the plugin shows while downloading; returnActivity names
        // the calling context's class, so the notification leads back to it.
        NotificationOptions options = NotificationOptions.builder(ctx)
                .smallIconRes(android.R.drawable.stat_sys_download)
                .contentTitle(AppConfig.APP_NAME)
                .contentText(ctx.getString(R.string.dw_map_not_doing, "'"+track.name+"'"))
                .cancelText(ctx.getString(android.R.string.cancel))
                .returnActivity(ctx.getClass().getName())
                .build();

        // Each outcome below posts under DataDownloaderService.notiID_map, so a new map
        // notification replaces the previous one rather than adding another.
        final NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The listener captures this track and comprensorio, so its callbacks always refer to the
        // map started by this call; it removes itself once that download ends.
        OfflinePlugin.getInstance(ctx).addOfflineDownloadStateChangeListener(new OfflineDownloadChangeListener() {

            // Rebuilt in each end callback; it holds only the last notification built.
            private Notification.Builder notB;

            // Marks the download in progress under the track pk, so isSomethingDownloading reports
            // true until an end callback clears it.
            @Override
            public void onCreate(OfflineDownloadOptions offlineDownloadOptions) {
                setSomethingDownloading(track.pk);
            }

            @Override
            public void onSuccess(OfflineDownloadOptions offlineDownloadOptions) {
                // The listener removes itself first in every end callback (success, cancel,
                // error), so it never handles a later download.
                OfflinePlugin.getInstance(ctx).removeOfflineDownloadStateChangeListener(this);
                // Only a successful download writes the map record; cancel and error leave it
                // unset.
                setInstalledMap(track.pk, comprensorio);
                setSomethingDownloading(null);

                notB = new Notification
                        .Builder(ctx)
                        .setContentTitle(AppConfig.APP_NAME)
                        .setContentText(ctx.getString(R.string.dw_map_not_done, "'"+track.name+"'"))
                        .setSmallIcon(R.drawable.not_done);
                // From Android O, a notification must name a channel or it is not shown, hence the
                // version check in each callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { notB.setChannelId(DataDownloaderService.notiCHANNEL); }
                notificationManager.notify(DataDownloaderService.notiID_map, notB.build());
            }

            @Override
            public void onCancel(OfflineDownloadOptions offlineDownloadOptions) {
                OfflinePlugin.getInstance(ctx).removeOfflineDownloadStateChangeListener(this);
                setSomethingDownloading(null);
                notB = new Notification
                        .Builder(ctx)
                        .setContentTitle(AppConfig.APP_NAME)
                        .setContentText(ctx.getString(R.string.dw_map_not_failed, "'"+track.name+"'"))
                        .setSmallIcon(R.drawable.not_failed)
                        .setProgress(0, 0, false)
                        .setOngoing(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { notB.setChannelId(DataDownloaderService.notiCHANNEL); }
                notificationManager.notify(DataDownloaderService.notiID_map, notB.build());
            }

            @Override
            public void onError(OfflineDownloadOptions offlineDownloadOptions, String error, String message) {
                OfflinePlugin.getInstance(ctx).removeOfflineDownloadStateChangeListener(this);
                setSomethingDownloading(null);
                notB = new Notification
                        .Builder(ctx)
                        .setContentTitle(AppConfig.APP_NAME)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.not_failed)
                        .setProgress(0, 0, false)
                        .setOngoing(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { notB.setChannelId(DataDownloaderService.notiCHANNEL); }
                notificationManager.notify(DataDownloaderService.notiID_map, notB.build());
            }

            // Progress is not tracked here; the progress display is left to the plugin's
            // notification options.
            @Override
            public void onProgress(OfflineDownloadOptions offlineDownloadOptions, int progress) {

            }
        });
        // Called after the listener is registered, so the listener is in place before the
        // download's onCreate can fire.
        OfflinePlugin.getInstance(ctx).startDownload(
                OfflineDownloadOptions.builder()
                        .definition(definition)
                        .metadata(metadata)
                        .notificationOptions(options)
                        .build()
        );
    }

    /**
     * Packs the track, tour and comprensorio into the service's argument bundle under
     * BundleIdentifier. DataDownloaderService does the actual work, and this method returns at
     * once.
     */
    protected static void startTrackDownload(Context ctx, final MTrack track, final MTour tour, final MComprensorio comprensorio){
        Intent downloaderIntent = new Intent(ctx, DataDownloaderService.class);
        downloaderIntent.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgeTrackArgs(track, tour, comprensorio));
        ctx.startService(downloaderIntent);
    }

    /**
     * Same hand-off as startTrackDownload, with the POI arguments for the area.
     */
    protected static void startPOIsDownload(Context ctx, final MComprensorio comprensorio){
        Intent downloaderIntent = new Intent(ctx, DataDownloaderService.class);
        downloaderIntent.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgePOIArgs(comprensorio));
        ctx.startService(downloaderIntent);
    }

    /**
     * Same hand-off as startTrackDownload, with the accommodation arguments for the area.
     */
    protected static void startAccomodationsDownload(Context ctx, final MComprensorio comprensorio){
        Intent downloaderIntent = new Intent(ctx, DataDownloaderService.class);
        downloaderIntent.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgeAccomodationArgs(comprensorio));
        ctx.startService(downloaderIntent);
    }

    /**
     * Same hand-off as startTrackDownload, with the service arguments for the area.
     */
    protected static void startServicesDownload(Context ctx, final MComprensorio comprensorio){
        Intent downloaderIntent = new Intent(ctx, DataDownloaderService.class);
        downloaderIntent.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgeServiceArgs(comprensorio));
        ctx.startService(downloaderIntent);
    }

}
