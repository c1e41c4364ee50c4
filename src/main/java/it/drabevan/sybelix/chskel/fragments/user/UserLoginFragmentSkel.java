/*
 * Shows a username and password form, styles its labels, inputs and buttons from AppTheme, and
 * sends both buttons through one shared click listener. Login runs GRUser.login on a background
 * thread behind a progress dialog, then posts the outcome back to the UI thread, where a null
 * result counts as success. On success the fragment either pops itself off the back stack or is
 * replaced by the profile fragment, depending on the "inline_exit" argument. On failure a toast
 * maps the known error codes to string resources.
 */
package it.drabevan.sybelix.chskel.fragments.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.grlib.GRUser;

import org.apache.commons.lang.StringUtils;

public class UserLoginFragmentSkel extends Fragment {

    /**
     * Both buttons share this listener and are told apart by view id; the registration fragment is
     * built with this fragment's own "inline_exit" flag, so it exits the same way a login would.
     */
    protected View.OnClickListener buttonListener = view -> {
        if (view.getId() == R.id.btLogin) {
            tryLogin();
        } else if (view.getId() == R.id.btRegistration) {
            FragmentHelpers.swapCurrentFragment(getFragmentManager(), App.navigation.forgeUserRegistrationFragment(getArguments().getBoolean("inline_exit", false)));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_login_fragment, container, false);

        int [] labels = {R.id.btLogin, R.id.btRegistration, R.id.lblUsername, R.id.lblPassword};
        // The buttons are in this list too, so their text gets the bold font as well as the accent
        // background set below.
        for (int lbl : labels) ViewHelper.setTextFont(v.findViewById(lbl), AppTheme.fontBold);
        int [] inputs = {R.id.edUsername, R.id.edPassword};
        for (int inp : inputs) {
            ViewHelper.setTextFont(v.findViewById(inp), AppTheme.fontStd);
            ViewHelper.setEditTextColor(v.findViewById(inp), AppTheme.COLOR_ACCENT_R);
        }
        int [] buttons = {R.id.btLogin, R.id.btRegistration};
        for (int bts : buttons) {
            v.findViewById(bts).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
            v.findViewById(bts).setOnClickListener(buttonListener);
        }

        return v;
    }

    /**
     * If either field is null or empty the method returns without a message, dialog or network
     * call.
     */
    protected void tryLogin() {
        String username = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
        String password = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));

        if (StringUtils.isNotEmpty(username) &&
                StringUtils.isNotEmpty(password)) {

            // Closes keyboard
            ViewHelper.forceCloseKeyboard(getView());
            // Shows a dialog
            final AlertDialog dialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
            // Performs login
            new Thread(() -> {
                // This runs off the UI thread; a null result is taken as success, and any other
                // value is an error code or text to show the user.
                final String errorMessage = GRUser.login(username, password);
                // Requests a refresh of the UI
                if (getActivity() != null && getView() != null) {
                    // The activity and view check is made on the worker thread just before
                    // posting, and it guards the navigation and toasts that run inside.
                    getActivity().runOnUiThread(() -> {
                        dialog.dismiss();
                        if (errorMessage == null) {
                            if (getArguments().getBoolean("inline_exit", false)) {
                                FragmentHelpers.popBackStack(getFragmentManager());
                            } else {
                                FragmentHelpers.swapCurrentFragment(getFragmentManager(), App.navigation.getUserProfileFragment());
                            }
                        } else {
                            // For example, "NOT-FOUND" shows user_not_found and "COMM" shows
                            // generic_load_error; any other value is shown verbatim.
                            switch (errorMessage) {
                                case "NOT-FOUND":
                                    Toast.makeText(getActivity(), R.string.user_not_found, Toast.LENGTH_LONG).show();
                                    break;
                                case "COMM":
                                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

}
