/*
 * Shows the logged-in user's profile after a short delay, with a progress bar in place of the
 * content until then. onActivityCreated starts a worker thread that sleeps half a second and then,
 * on the UI thread, either reveals the content and fills it from GRUser's profile or, when no user
 * is logged in, shows an error toast and goes back. The thread is kept in a field so onPause can
 * interrupt it, and the logout button ends the session and pops the fragment.
 */
package it.drabevan.sybelix.chskel.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.grlib.GRUser;
import it.drabevan.sybelix.grlib.model.MyUser;

public class UserProfileFragmentSkel extends Fragment {

    /**
     * Set in onActivityCreated and read in onPause; it stays null until the first load starts.
     */
    private Thread asLoad;

    /**
     * Only the logout button is registered here; logout runs before the back stack is popped.
     */
    protected View.OnClickListener buttonListener = view -> {
        if (view.getId() == R.id.btLogout) {
            GRUser.logout();
            FragmentHelpers.popBackStack(getFragmentManager());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_profile_fragment, container, false);

        int [] labels = {R.id.btLogout, R.id.lblUsername, R.id.lblPassword, R.id.lblEmail, R.id.lblFirstName, R.id.lblLastName};
        for (int lbl : labels) ViewHelper.setTextFont(v.findViewById(lbl), AppTheme.fontBold);
        int [] inputs = {R.id.edUsername, R.id.edPassword, R.id.edEmail, R.id.edFirstName, R.id.edLastName};
        for (int inp : inputs) ViewHelper.setTextFont(v.findViewById(inp), AppTheme.fontStd);
        int [] buttons = {R.id.btLogout};
        for (int bts : buttons) {
            v.findViewById(bts).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
            v.findViewById(bts).setOnClickListener(buttonListener);
        }

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initial configuration of elements
        getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
        // The content stays hidden until the worker reports back, so the empty fields are not seen
        // before setupUI fills them.
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        // Starting thread
        asLoad = new Thread(() -> {
            // Gives an overall wait to the user
            try {
                // An interrupt from onPause ends this sleep early; the empty catch swallows it and
                // the thread still goes on to the check below.
                Thread.sleep(500);
            } catch (Exception e) {}
            if (getActivity() != null && getView() != null) {
                getActivity().runOnUiThread(() -> {
                    // The view may have gone since the check above.
                    if (getView() == null)
                        return;
                    // Login state is read here, after the delay, not when the fragment was
                    // created; a logged-out state shows a toast and backs out through the
                    // activity.
                    if (GRUser.isLoggedIn()) {
                        // Setup page
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                        setupUI();
                    } else {
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                });
            }
        });
        asLoad.start();
    }

    /**
     * This needs the UI thread, a live view and a logged-in user, which the caller ensures; the
     * password field is not filled.
     */
    protected void setupUI() {
        MyUser profile = GRUser.getUserProfile();
        ((TextView) getView().findViewById(R.id.edUsername)).setText(profile.getUsername());
        ((TextView) getView().findViewById(R.id.edEmail)).setText(profile.getEmail());
        ((TextView) getView().findViewById(R.id.edFirstName)).setText(profile.getFirstName());
        ((TextView) getView().findViewById(R.id.edLastName)).setText(profile.getLastName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forces close of thread
        if (asLoad != null) asLoad.interrupt();
    }

}
