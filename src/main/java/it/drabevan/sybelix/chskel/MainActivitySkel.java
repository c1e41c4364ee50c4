/*
 * Opens the home fragment and keeps the toolbar in step with the fragment back stack: hidden when
 * the stack is empty, shown with an up arrow once anything is pushed. Back, from the system button
 * or the toolbar arrow, first lets a visible web browser fragment handle it, then pops one entry,
 * and finishes the activity only when the stack is empty. On creation it also clears a recorded
 * download when the downloader service is not running. It launches the tutorial activity once, or
 * on every creation in debug builds, storing the "tutorial" flag before starting it.
 */
package it.drabevan.sybelix.chskel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.sybelix.chskel.service.DataDownloaderService;

public class MainActivitySkel extends AppCompatActivity {

    //BACKSTACK
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        // Runs on each back stack change and also from onResume, because coming back to the
        // activity fires no change event.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // hide toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initAB must come before the listener is added, since the listener uses the action bar
        // that setSupportActionBar installs.
        setContentView(R.layout.main_activity);

        //init action bar
        initAB();

        //add on back stack changed listener
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        //initialize services (se in corso..)
        checkServices();

        //open initial page
        openHomePage();

        //check first run
        if(AppConfig.FEAT_TUTORIAL && (AppConfig.IS_DEBUG || !App.shPrefs.getBoolean("tutorial", false))) {
            //mark as first run done
            App.shPrefs.edit().putBoolean("tutorial", true).apply();
            //perform intro
            startActivity(new Intent(this, App.navigation.getTutorialActivity()));
        }

    }


    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Clearing drops all saved fragment state, so a recreated activity starts again from the
        // home page.
        savedInstanceState.clear();
    }

    protected void checkServices(){
        // A download recorded in LocalStorage while the downloader service is not running is
        // cleared.
        if(!IntentHelper.isMyServiceRunning(this, DataDownloaderService.class)){
            //clear if any
            LocalStorage.setSomethingDownloading(null);
        }
    }

    protected void openHomePage(){
        //set main content as home page
        FragmentHelpers.changeFragment(getSupportFragmentManager(), App.navigation.getHomeFragment());
    }

    protected void initAB() {
        //init toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(navigationListener);
        //set background color
        findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);
        //set action bar as home button
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * A toolbar navigation click runs the same back logic as the system button.
     */
    protected View.OnClickListener navigationListener = view -> {
        onBackPressed();
    };


    //OVERRIDES
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment f = getSupportFragmentManager().findFragmentById(FragmentHelpers.FRAGMENT_PLACEHOLDER);
            // If the web browser fragment's onBackPressed returns true, it has taken the press and
            // nothing is popped. Any other fragment, or a false return, pops one entry.
            if (!(f instanceof WebBrowserFragmentSkel) || !((WebBrowserFragmentSkel) f).onBackPressed())
                getSupportFragmentManager().popBackStack();
        } else {
            // With an empty back stack, back closes the activity.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        backStackListener.onBackStackChanged();
    }
}
