/*
 * Hosts one detail fragment picked from the launching intent's extras and wires back navigation
 * around the fragment back stack. onCreate reads the target object, area, related track, tour and
 * cache flag, asks App.navigation for a route, tour or point detail fragment, and installs it. The
 * toolbar's navigation button and the system back key both go through onBackPressed, which pops
 * one back stack entry or finishes the activity. backStackListener enables the home-as-up arrow
 * whenever the back stack changes, and onResume fires it directly.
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
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

/**
 * Generic activity to use fragments as pages.
 */
public class PageActivitySkel extends AppCompatActivity {

    /* Back stack listener */
    private FragmentManager.OnBackStackChangedListener backStackListener =
            () -> getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAB, because initAB looks up R.id.toolbar in it.
        setContentView(R.layout.main_activity);
        initAB();

        // Start back stack
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Get data from intent
        Intent passedIntent = getIntent();
        // The "base" extra decides the fragment: an MTrack gives a route detail, null together
        // with a non-null "tour" gives a tour detail, and anything else, including both being
        // null, gives a point detail.
        MBase targetOb = (MBase)  passedIntent.getSerializableExtra("base");
        MComprensorio comprensorio = (MComprensorio) passedIntent.getSerializableExtra("comprensorio");
        MNeighboor activeTrack = (MNeighboor) passedIntent.getSerializableExtra("relatedTrack");
        MTour targetTour = (MTour) passedIntent.getSerializableExtra("tour");
        // A missing "cached" extra reads as false; the flag is passed unchanged to whichever
        // factory is chosen.
        boolean forceCache = passedIntent.getBooleanExtra("cached", false);

        // Start
        Fragment f = targetOb instanceof MTrack ?
                App.navigation.forgeRouteDetailFragment(targetOb, forceCache, targetTour, comprensorio) :
                (targetOb == null && targetTour != null) ?
                        App.navigation.forgeTourDetailFragment(targetTour, forceCache, comprensorio) :
                        App.navigation.forgePointDetailFragment(targetOb, forceCache, comprensorio, activeTrack) ;

        // Change to main fragment
        FragmentHelpers.changeFragment(getSupportFragmentManager(), f);
    }

    /**
     * Must run after setContentView, and getSupportActionBar is only non-null once
     * setSupportActionBar has installed the toolbar here.
     */
    protected void initAB() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Setup navigation listener override for coherence with backstack
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(navigationListener);

        // Setup colors
        findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);

        // Back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Back listener
     */
    protected View.OnClickListener navigationListener = v -> onBackPressed();


    /**
     * Back handling
     */
    @Override
    public void onBackPressed() {
        // Each press removes one fragment entry; the activity closes only when the stack is empty.
        if(getSupportFragmentManager().getBackStackEntryCount()>0)  getSupportFragmentManager().popBackStack();
        else finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called directly so the up arrow is enabled on every resume, even when the back stack has
        // not changed; the listener enables it whatever the stack depth.
        backStackListener.onBackStackChanged();
    }
}
