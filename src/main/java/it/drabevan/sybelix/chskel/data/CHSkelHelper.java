/*
 * Static helpers shared by the app's screens: in-place sorting of POI, track or event lists,
 * recognising two kinds of accommodation links, sizes derived from AppConfig, launching an
 * issue-report email, a login prompt for restricted content, per-tab first-opening flags kept in
 * memory, and a location callback that records when the user is near a track. The methods do not
 * call one another; the only shared state is the static set of opened tab names and the near-track
 * threshold.
 */
package it.drabevan.sybelix.chskel.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MTrack;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CHSkelHelper {

    public enum SortMode {ALPHABETICAL, DISTANCE}

    /**
     * Compared against MyLatLng.distanceTo in the on-track callback, in whatever unit that method
     * returns.
     */
    protected static int NEAR_TRACK_TRESH = 100;

    /**
     * Sort an item list (of POIs, Tracks or Events)
     *
     * @param itemList The MBase instances list
     * @param mode     The SortMode value to sort with
     */
    public static void sortList(List<? extends MBase> itemList, SortMode mode) {
        // Both modes reorder the given list in place; names compare case-sensitively, and
        // distances sort nearest first.
        switch (mode) {
            case ALPHABETICAL:
                Collections.sort(itemList, (i1, i2) -> i1.name.compareTo(i2.name));
                break;
            case DISTANCE:
                Collections.sort(itemList, (i1, i2) -> Double.compare(i1.distanceFromUser, i2.distanceFromUser));
                break;
            default:
                break;
        }
    }

    public static boolean isBookingLink(String url) {
        // A plain substring test, so the host may appear anywhere in the URL, including its path
        // or query.
        return (StringUtils.isNotEmpty(url) && url.contains("booking.com"));
    }

    public static boolean isAirbnbLink(String url) {
        return (StringUtils.isNotEmpty(url) && url.contains("airbnb.com"));
    }

    public static int getNeighboorRadius(int distance) {
        // Interpolates linearly between the two configured radii, treating distance as a
        // percentage; with bounds 200 and 1000, distance 50 gives 200 + 800 × 0.5 = 600. Values
        // outside 0–100 extrapolate, and the cast truncates toward zero.
        return AppConfig.ROUTE_NEIGHBOORS_RADIUS[0] + (int) ((AppConfig.ROUTE_NEIGHBOORS_RADIUS[1] - AppConfig.ROUTE_NEIGHBOORS_RADIUS[0]) * (distance / 100.0));
    }

    public static int getImageHeight(Context ctx) {
        // For example, a 1080-pixel-wide display and a ratio of 1.5 give 720.
        return (int) (HardwareHelper.getDisplayWidth(ctx) / AppConfig.IMG_ASPECT_RATIO);
    }

    public static boolean openIssueIntent(Activity activity, MTrack track, Location location) {
        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.ISSUES_TARGET});
        String subject = activity.getString(AppConfig.ISSUES_SUBJECT_R);
        // The track name is appended to the subject only when a track with a non-empty name is
        // given.
        i.putExtra(Intent.EXTRA_SUBJECT, (track==null || TextUtils.isEmpty(track.name))?subject:subject + " - " + track.name);

        // Without a location the report carries 0.0 for both coordinates.
        String lat="0.0", lng="0.0";
        if (location!=null) {
            lat = String.valueOf(location.getLatitude()).replace(",", ".");
            lng = String.valueOf(location.getLongitude()).replace(",", ".");
        }

        i.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + "\n" + activity.getString(AppConfig.ISSUES_TEXT_R, lat, lng));
        // With no app able to handle the intent, the user gets a toast and the caller gets false.
        if (i.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(i);
            return true;
        } else {
            Toast.makeText(activity, R.string.issues_not_available, Toast.LENGTH_LONG).show();
            return false;
        }

    }

    public static void displayContentRestricted(FragmentActivity act) {
        new AlertDialog.Builder(act)
                .setMessage(R.string.content_restricted_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.login_title, (dialog, which) -> {
                    FragmentManager fm = act.getSupportFragmentManager();
                    // Opens the login screen with a back-stack entry, so back returns to the
                    // restricted content.
                    FragmentHelpers.changeFragmentWithBack(fm, App.navigation.forgeUserLoginFragment(true));
                }).create().show();
    }

    /**
     * Lives for the process only; nothing removes entries, so each tab counts as first-opened once
     * per process.
     */
    private static final Set<String> firstOpenings = new HashSet<>();
    public static boolean isFirstOpening(String tabName) {
        return !firstOpenings.contains(tabName);
    }
    public static void setFirstOpeningDone(String tabName) {
        firstOpenings.add(tabName);
    }

    public static LocationEngineHelpers.LocationHelperCallback forgeUserOnTrackCallback(MTrack track) {
        // Every location fix scans each point of each line of the track; the labelled break stops
        // after the first point within range, so at most one event is recorded per fix.
        LocationEngineHelpers.LocationHelperCallback cback = location -> {
            if (location==null || track==null) return;
            MyLatLng posn = new MyLatLng(location);
            OUTER:
            for (List<MyLatLng> ml : track.lines) {
                for (MyLatLng l : ml) {
                    if (l.distanceTo(posn)<=NEAR_TRACK_TRESH) {
                        AnalyticsHelper.recUserOnTrack(track.pk, track.slug);
                        break OUTER;
                    }
                }
            }
        };
        return cback;
    }
}
