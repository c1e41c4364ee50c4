/*
 * Shows a swipeable image gallery. Its image list and caption list come from the "images" and
 * "dids" string-array arguments, and the "cached" flag is passed to the gallery view. onCreateView
 * inflates the layout and attaches the listener, and onActivityCreated fills the gallery
 * afterwards.
 */
package it.drabevan.sybelix.chskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.grlib.components.GRSlideMiniGallery;

public class GalleryFragmentSkel extends Fragment {
    /**
     * Does nothing by default; a subclass that wants callbacks must replace this field before
     * onCreateView runs, because the gallery receives the listener only there.
     */
    protected SlideMiniGallery.GalleryListener listener = new SlideMiniGallery.GalleryListener() {
        @Override
        public void onImageChanged(Object object) {

        }

        @Override
        public void onImageClick(Object object) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_fragment, container, false);
        // The caption box is hidden in this base screen.
        v.findViewById(R.id.boxDidascalia).setVisibility(View.GONE);

        // default gli altri listener a vuoto
        ((GRSlideMiniGallery) v.findViewById(R.id.imgGlr)).setGalleryListener(listener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.gallery_title);

        GRSlideMiniGallery glr = (GRSlideMiniGallery) getView().findViewById(R.id.imgGlr);
        glr.setCached(getArguments().getBoolean("cached", false));
        glr.initGallery(getArguments().getStringArray("images"),
                getArguments().getStringArray("dids"),
                R.drawable.glr_ind_on, R.drawable.glr_ind_off);
    }

}
