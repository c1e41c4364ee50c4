package it.drabevan.sybelix.chskel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRUser;

/**
 * This is the SplashActivity skeleton: runs a splash screen and at the same time
 * performs initialization for the application, then starts the main activity
 * after a minimum delay.
 *
 * Remember to configure in the AppConfig class also the SPLASH_DELAY parameter
 * at least.
 */
public class SplashActivitySkel extends AppCompatActivity {
    // The splash background thread
    protected Thread as;

    // Flag to show pre permission check
    protected boolean prePermission = false;

    // Additional customization points
    protected int LAYOUT_R = R.layout.splash_activity;
    /**
     * Results carrying this code are handled here; any other code goes to super.
     */
    protected int PERM_REQ_CODE = 123;
    /**
     * All entries are requested together as soon as any one of them is missing.
     */
    protected String[] PERMS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from the system permission dialog.
        super.onResume();

        // Init hooks
        ((App) getApplication()).initLocale();

        // Auto permission check
        checkPermissions();
    }

    protected void startMain() {
        startActivity(new Intent(this, App.navigation.getMainActivity()));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting only cuts the SPLASH_DELAY sleep short. The thread still goes on and posts
        // startMain.
        if(as!=null) as.interrupt();
    }

    /**
     * Override for custom splash activity, use the onPreSetup() call for initialization
     * pre loading screen (e.g. permissions grant loop).
     */
    protected void initBackground() {
        // Any init failure is swallowed so the splash always goes on to the main activity.
        try {
            ((App) getApplication()).initWithPermission();
            GRUser.refreshLocalProfile();
        }
        catch (Exception e) {
        }
    }

    /**
     * Customization point
     */
    protected void setupView() {
        setContentView(LAYOUT_R);
    }

    /**
     * Permission callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == PERM_REQ_CODE) {
            // An empty result means the request was interrupted. Nothing is decided and the
            // activity stays open.
            if(permissions.length==0) return;
            for (int g : grantResults) {
                // A single denied permission shows the message and closes the app's entry point.
                if (g != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_premessage, Toast.LENGTH_LONG).show();
                    finish(); return;
                }
            }
            // All permissions granted, proceed normally
            checkPermissions();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public String getPrivacyPolicyURL() {
        // Null on GeoRouter builds; this is the page the privacy button opens.
        return !AppConfig.IS_GEOROUTER ? GPInterface.getPrivacyPageURL() : null;
    }

    /**
     * The first missing permission shows an explanation dialog once per activity instance. Its
     * Next button calls back in, and the flag then sends the system request instead.
     */
    protected void checkPermissions() {
        // Check permissions
        for (String perm : PERMS) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                // Request the permissions
                if (!prePermission) {
                    prePermission = true;

                    // Show pre permission dialog
                    AlertDialog.Builder d = new AlertDialog.Builder(this);
                    d.setMessage(R.string.permission_premessage)
                            .setNeutralButton(R.string.privacy_open_bt, (dialog, which) -> IntentHelper.openWeb(this, getPrivacyPolicyURL()))
                            .setPositiveButton(R.string.next, (dialog, which) -> checkPermissions())
                            .create().show();
                }
                else
                    ActivityCompat.requestPermissions(this, PERMS, PERM_REQ_CODE);
                // Stops at the first missing permission; the request above covers the whole array.
                return;
            }
        }
        // Reached only when every entry in PERMS is granted, and runs on the UI thread before the
        // background init. The init thread starts once; a later resume or permission result lets
        // the running one post startMain.
        if (as != null) return;
        onPreSetup();

        // Proceed with normal splash screen flow
        this.as = new Thread(() -> {
            // Do init
            initBackground();

            try {
                // The delay starts after initBackground returns, so the total splash time is the
                // init time plus SPLASH_DELAY.
                Thread.sleep(AppConfig.SPLASH_DELAY, 0);
            }
            catch (Exception e) {
            }
            // startMain starts an activity and finishes this one, so it is posted to the UI
            // thread.
            runOnUiThread(this::startMain);
        });
        as.start();
    }

    /**
     * Use this hook to launch any task (like permission checks) before splash screen time
     */
    protected void onPreSetup() {

    }
}
