/*
 * Shows one image whose source comes from the "image" argument, loaded through GRUtils.imageLoad
 * with the "cached" argument, which reads false when absent. The title comes from the
 * altim_profile string. The layout is inflated empty and filled in onActivityCreated, once
 * getView() returns it.
 */
package it.drabevan.sybelix.chskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.grlib.GRUtils;

public class ImageViewerFragmentSkel extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.imageviewer_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.altim_profile);

        GRUtils.imageLoad((ImageView) getView().findViewById(R.id.imgMain),
                getArguments().getString("image"),
                getArguments().getBoolean("cached"));
    }

}
