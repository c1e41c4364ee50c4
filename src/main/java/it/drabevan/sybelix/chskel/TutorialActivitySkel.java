/*
 * Shows a swipeable tutorial whose pages come from a list of integers, each turned into a
 * TutorialPageFragment by the pager adapter. onCreate inflates layoutR, runs setupView, which ends
 * with the subclass hook extraSetupView, then calls the subclass hook setItems to fill items
 * before the adapter is attached. The Next button moves one page forward and closes the activity
 * on the last page.
 */
package it.drabevan.sybelix.chskel;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.drabevan.sybelix.chskel.fragments.extras.TutorialPageFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TutorialActivitySkel extends AppCompatActivity {
    /**
     * Static, so it is shared by all instances and outlives the activity; nothing in this class
     * clears it, so whatever setItems leaves here is what the pager shows.
     */
    protected static final List<Integer> items = new ArrayList<Integer>();
    /**
     * Read inside onCreate, so a subclass must change it before calling super.onCreate.
     */
    protected int layoutR = R.layout.tutorial_fragment;
    /**
     * Checked in setupView; when false, the indicator view is removed from its bottom container
     * rather than hidden.
     */
    protected boolean showIndicators = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutR);
        setupView();
        setItems();

        // View pager
        ((ViewPager) findViewById(R.id.vPager)).setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Fragment getItem(int position) {
                return TutorialPageFragment.forgeFragment(items.get(position));
            }
        });
    }

    protected void setupView() {
        // Advance by click, exit on last page
        findViewById(R.id.btNext).setOnClickListener(v -> {
            ViewPager vPager = (ViewPager) findViewById(R.id.vPager);
            // With three items, a press on index 2 finishes the activity, while a press on 0 or 1
            // scrolls smoothly to the next page.
            if (vPager.getCurrentItem() == items.size() - 1) finish();
            else vPager.setCurrentItem(vPager.getCurrentItem() + 1, true);
        });

        // Page change listener
        ((ViewPager) findViewById(R.id.vPager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }
        });

        if(!showIndicators)
            ((ViewGroup) findViewById(R.id.vPagerBottom)).removeView(findViewById(R.id.vPagerIndicator));

        extraSetupView();
    }

    // Items must be configured at THIS point
    protected abstract void setItems();

    // Additional setup must be programmed at this point
    protected abstract void extraSetupView();
}
