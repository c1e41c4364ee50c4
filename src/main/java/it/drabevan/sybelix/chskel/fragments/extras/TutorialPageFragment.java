/*
 * One tutorial page that shows a single drawable: forgeFragment stores its resource id under
 * "item" in the arguments, and onCreateView reads it back into the item field and sets it on the
 * image.
 */
package it.drabevan.sybelix.chskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import it.drabevan.sybelix.chskel.R;

public class TutorialPageFragment extends Fragment {

    /**
     * Pages should be built through this factory; a page made with the plain constructor has no
     * arguments, so getArguments() in onCreateView returns null.
     */
    public static Fragment forgeFragment(int item) {
        TutorialPageFragment f = new TutorialPageFragment();
        // item lives in the arguments, so a page that the system rebuilds (rotation, restore)
        // keeps it.
        f.setArguments(new Bundle());
        f.getArguments().putInt("item", item);

        return f;
    }

    private int item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_page_item, container, false);
        item = getArguments().getInt("item");
        ((ImageView) v.findViewById(R.id.imgMain)).setImageResource(item);

        return v;
    }

}
