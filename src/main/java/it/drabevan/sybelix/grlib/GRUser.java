/*
 * Keeps the signed-in user and a persistent device id in static fields backed by
 * SharedPreferences. initProfile must run first: it stores the preferences, restores a saved
 * profile only if valid, creates the UUID once and may start a background recheck. login and
 * register call the server synchronously and store a valid profile through persistProfile. They
 * return null on success, "COMM" when no answer came, or the server's error text.
 * refreshLocalProfile rechecks the stored credentials in a thread at most once per timeout,
 * logging out when the server rejects them.
 */
package it.drabevan.sybelix.grlib;

import android.content.SharedPreferences;

import it.drabevan.sybelix.grlib.model.MyUser;

import java.util.UUID;

public class GRUser {

    private static final String SH_PREFS_KEY = "georouter_user";
    private static final String SH_PREFS_UID = "georouter_user_uid";

    private static SharedPreferences shPrefs;
    private static MyUser CURRENT_PROFILE;
    private static String USER_UID; // unique identifier persistent for the whole user lifespan, even if not logged in
    /**
     * Millis of the last answered check; it starts at zero, so the first refresh after a restored
     * profile always rechecks.
     */
    private static long userCheckTs;
    private static long USER_CACHE_TIMEOUT = 60*60*1000;// one hour

    // load the persisted user's profile from shared preferences
    public static void initProfile(SharedPreferences shPrefs) {
        GRUser.shPrefs = shPrefs;
        if (shPrefs != null && shPrefs.contains(SH_PREFS_KEY)) {
            CURRENT_PROFILE = MyUser.forgeFromJSON(shPrefs.getString(SH_PREFS_KEY, null));
            if (!CURRENT_PROFILE.isValid())
                CURRENT_PROFILE = null;
        }
        else
            CURRENT_PROFILE = null;

        USER_UID = shPrefs.getString(SH_PREFS_UID, null);
        if (USER_UID == null) {
            USER_UID = UUID.randomUUID().toString();
            shPrefs.edit().putString(SH_PREFS_UID, USER_UID).apply();
        }

        refreshLocalProfile();
    }

    /**
     * Memory and preferences change together; null removes the stored JSON.
     */
    private static void persistProfile(MyUser usr) {
        CURRENT_PROFILE = usr;
        if (usr != null)
            shPrefs.edit().putString(SH_PREFS_KEY, CURRENT_PROFILE.toJsonPref()).apply();
        else
            shPrefs.edit().remove(SH_PREFS_KEY).apply();
    }

    // get info relative to the registered MyUser
    public static void refreshLocalProfile() {
        // Rechecks only when the last check is older than USER_CACHE_TIMEOUT; with a check at time
        // t, the next one is allowed after t + 3600000 ms.
        if (CURRENT_PROFILE != null && userCheckTs < System.currentTimeMillis() - USER_CACHE_TIMEOUT) {
            doRefreshLocalProfile();
        }
    }

    private static void doRefreshLocalProfile() {
        // The profile is captured so the thread can tell, by identity, whether it is still the
        // current one.
        MyUser prf = CURRENT_PROFILE;
        new Thread(() -> {
            MyUser usr = GRInterface.rpcCheckUser(prf.getUsername(), prf.getPassword());
            // The answer is dropped if the user logged out or in again meanwhile.
            if (shPrefs != null && CURRENT_PROFILE == prf) {
                // On no answer the timestamp becomes now - 60 min + 12 min, so the condition in
                // refreshLocalProfile passes again after 12 minutes instead of an hour.
                if (usr != null) { // if comm failure just skip: user will be rechecked later but keep user logged in
                    userCheckTs = System.currentTimeMillis();
                    if (usr.isValid()) {
                        persistProfile(usr);
                    } else {
                        logout();
                    }
                }
                else // retry sooner
                    userCheckTs = System.currentTimeMillis() - USER_CACHE_TIMEOUT + USER_CACHE_TIMEOUT/5;
            }
        }).start();
    }

    public static boolean isLoggedIn() {
        return CURRENT_PROFILE != null;
    }

    public static MyUser getUserProfile() {
        return CURRENT_PROFILE;
    }

    /**
     * Unlike register, login leaves userCheckTs unchanged, so a refresh right after may still
     * recheck the new credentials.
     */
    public static String login(String uname, String pwd) {
        MyUser usr = GRInterface.rpcCheckUser(uname, pwd);
        if (usr == null) {
            return "COMM";
        }
        if (usr.isValid()) {
            persistProfile(usr);
            return null;
        }
        else {
            return usr.getError();
        }
    }


    /**
     * Setting the timestamp here prevents an immediate recheck of the account just created.
     */
    public static String register(String uname, String pwd, String fname, String lname, String email) {
        MyUser usr = GRInterface.rpcRegisterUser(uname, pwd, email, fname, lname);
        if (usr == null) {
            return "COMM";
        }
        if (usr.isValid()) {
            userCheckTs = System.currentTimeMillis();
            persistProfile(usr);
            return null;
        }
        else {
            return usr.getError();
        }
    }


    /**
     * Only the profile is cleared; USER_UID stays stored.
     */
    public static void logout() {
        persistProfile(null);
    }
}
