/*
 * Local network list screen, based on LocalNetListFragmentSkel. It only sets the action bar title
 * in bold, using the same string as the detail screen.
 */
package it.sybelix.vieviandante.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.sybelix.vieviandante.R;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.fragments.localnet.LocalNetListFragmentSkel;

public class LocalNetListFragment extends LocalNetListFragmentSkel{
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, R.string.my_reti_title);
    }
}
