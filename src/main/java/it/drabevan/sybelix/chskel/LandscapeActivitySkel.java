/*
 * Shows one image or a gallery full screen, chosen by the "md" extra. The two static builders
 * create the launching intent for the activity class that App.navigation supplies. onCreate sets
 * up the toolbar, then initFragment copies the matching extras into the arguments of the fragment
 * that App.navigation provides and hands it to FragmentHelpers to place in the layout. The
 * "cached" flag is passed through unchanged to either fragment.
 */
package it.drabevan.sybelix.chskel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.data.App;

public class LandscapeActivitySkel extends AppCompatActivity {


    //INITIALIZATION
    public static Intent forgeGalleryBundle(Context context, String[] imgs, String[] dids, boolean cached) {
        Intent i = new Intent(context, App.navigation.getLandscapeActivity());
        // "gallery" selects the gallery branch in initFragment, which copies images, dids and
        // cached into the fragment's arguments under the same keys.
        i.putExtra("md", "gallery");
        i.putExtra("images", imgs);
        i.putExtra("dids", dids);
        i.putExtra("cached", cached);

        return i;
    }

    public static Intent forgeProfileBundle(Context context, String img, boolean cached) {
        Intent i = new Intent(context, App.navigation.getLandscapeActivity());
        i.putExtra("image", img);
        // "profile" selects the single-image viewer branch in initFragment.
        i.putExtra("md", "profile");
        i.putExtra("cached", cached);
        return i;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_main);

        //init action bar
        initAB();

        //init fragment
        initFragment();
    }


    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Clearing the bundle after super has filled it drops all saved state, fragments and views
        // included, so a recreated activity rebuilds its content from the intent in onCreate.
        savedInstanceState.clear();
    }

    protected void initFragment() {
        // swap stays null if "md" matches neither case or if building the fragment throws, and
        // that null is then passed to changeFragment.
        Fragment swap = null;
        //choose mode based on intent
        switch (getIntent().getStringExtra("md")) {
            case "profile":
                try {
                    Fragment viewer = App.navigation.getImageViewerFragment();

                    Bundle args = new Bundle();
                    args.putString("image", getIntent().getStringExtra("image"));
                    // A missing "cached" extra reads as false.
                    args.putBoolean("cached", getIntent().getBooleanExtra("cached", false));
                    viewer.setArguments(args);

                    swap = viewer;
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case "gallery":
                try {
                    Fragment gallery = App.navigation.getGalleryFragment();

                    Bundle args = new Bundle();
                    args.putStringArray("images", getIntent().getStringArrayExtra("images"));
                    args.putStringArray("dids", getIntent().getStringArrayExtra("dids"));
                    args.putBoolean("cached", getIntent().getBooleanExtra("cached", false));
                    gallery.setArguments(args);

                    swap = gallery;
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }

        //change fragment
        FragmentHelpers.changeFragment(getSupportFragmentManager(), swap);
    }


    //INIT ACTION BAR
    protected void initAB() {
        //init toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        //set background color
        findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);
        //set as home button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //set as back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the system back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
