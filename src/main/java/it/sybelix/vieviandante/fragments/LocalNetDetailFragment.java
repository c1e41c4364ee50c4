/*
 * Local network detail screen, based on LocalNetDetailFragmentSkel. It sets the background image,
 * gives each button the white border the home screen also uses, and puts the local network title,
 * in bold, in the action bar.
 */
package it.sybelix.vieviandante.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import it.sybelix.vieviandante.R;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.fragments.HomeFragmentSkel;
import it.drabevan.sybelix.chskel.fragments.localnet.LocalNetDetailFragmentSkel;

public class LocalNetDetailFragment extends LocalNetDetailFragmentSkel {

    @Override
    protected void customizeView(View retval) {
        ((ImageView)retval.findViewById(R.id.imgBg)).setImageResource(R.drawable.background);
    }

    @Override
    protected View forgeButton(ViewGroup root, LayoutInflater inflater, HomeFragmentSkel.HomeButtonStruct info) {
        View retval = super.forgeButton(root, inflater, info);
        retval.setBackgroundResource(R.drawable.home_border_white);
        return retval;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs the host activity to be an AppCompatActivity, and onActivityCreated runs
        // only once getActivity returns the host.
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, R.string.my_reti_title);
    }
}
