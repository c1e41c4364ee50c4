/*
 * Collects registration data, requires the privacy box to be ticked, and offers the privacy page
 * through an underlined text that opens a web browser fragment. Validation runs in a fixed order:
 * the checkbox first, then the required username, password and email, then the match between
 * password and confirmation. Each failed step shows its own toast and stops there. Once all pass,
 * GRUser.register runs on a worker thread behind a progress dialog, and its result is handled on
 * the UI thread as login does: null means success, which pops the fragment or swaps in the profile
 * according to "inline_exit", and other values become toasts.
 */
package it.drabevan.sybelix.chskel.fragments.user;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRUser;

import org.apache.commons.lang.StringUtils;

public class UserRegistrationFragmentSkel extends Fragment {

    /**
     * This is evaluated once per instance; GPInterface is asked for the privacy page address only
     * when AppConfig.IS_GEOROUTER is false.
     */
    protected String PRIVACY_URL = AppConfig.IS_GEOROUTER ? "" : GPInterface.getPrivacyPageURL();

    /**
     * The privacy text is clickable like a button and opens PRIVACY_URL through
     * changeFragmentWithBack, unlike the swaps made after a successful registration.
     */
    protected View.OnClickListener buttonListener = view -> {
        if (view.getId() == R.id.btRegistration) {
            tryRegistration();
        } else if (view.getId() == R.id.txtPrivacy) {
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(PRIVACY_URL));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_registration_fragment, container, false);

        // The privacy checkbox is in the label list, so its text also takes the bold font.
        int [] labels = {R.id.btRegistration, R.id.lblUsername, R.id.lblPassword, R.id.lblPasswordC, R.id.lblEmail, R.id.lblFirstName, R.id.lblLastName, R.id.chkPrivacy};
        for (int lbl : labels) ViewHelper.setTextFont(v.findViewById(lbl), AppTheme.fontBold);
        int [] inputs = {R.id.edUsername, R.id.edPassword, R.id.edPasswordC, R.id.edEmail, R.id.edFirstName, R.id.edLastName};
        for (int inp : inputs) {
            ViewHelper.setTextFont(v.findViewById(inp), AppTheme.fontStd);
            ViewHelper.setEditTextColor(v.findViewById(inp), AppTheme.COLOR_ACCENT_R);
        }

        // ORing the underline flag into the current paint flags keeps any flags already set on the
        // text.
        ViewHelper.setTextFont(v.findViewById(R.id.txtPrivacy), AppTheme.fontStd);
        ((TextView) v.findViewById(R.id.txtPrivacy)).setPaintFlags(((TextView) v.findViewById(R.id.txtPrivacy)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Only the register button gets the accent background; the privacy text keeps its own look
        // and gets just the click listener.
        ViewHelper.setCheckColor(v.findViewById(R.id.chkPrivacy), R.color.quasinero, AppTheme.COLOR_ACCENT_R);
        v.findViewById(R.id.btRegistration).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        int [] buttons = {R.id.btRegistration, R.id.txtPrivacy};
        for (int bts : buttons) {
            v.findViewById(bts).setOnClickListener(buttonListener);
        }

        return v;
    }

    /**
     * Worked case: with the box ticked, username "user1", password "pw1" and a blank email, the
     * result is registration_data_incomplete and no network call; with the email filled but "pw2"
     * typed as confirmation, password_repeat_error is shown instead.
     */
    protected void tryRegistration() {
        if (((CheckBox) getView().findViewById(R.id.chkPrivacy)).isChecked()) {

            String username = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
            String password = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));
            String email = ViewHelper.getEditableText(getView().findViewById(R.id.edEmail));
            String firstName = ViewHelper.getEditableText(getView().findViewById(R.id.edFirstName));
            String lastName = ViewHelper.getEditableText(getView().findViewById(R.id.edLastName));

            // First and last name are optional; they are not checked here and are passed to
            // register as read.
            if (StringUtils.isNotEmpty(username) &&
                    StringUtils.isNotEmpty(password) &&
                    StringUtils.isNotEmpty(email)) {

                // Password is known to be non-empty here, so equals is called on a real string,
                // and a null confirmation simply counts as a mismatch.
                if (password.equals(ViewHelper.getEditableText(getView().findViewById(R.id.edPasswordC)))) {

                    // Closes keyboard
                    ViewHelper.forceCloseKeyboard(getView());
                    // Shows a dialog
                    final AlertDialog dialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
                    // Performs registration
                    new Thread(() -> {
                        // The arguments go in the order username, password, first name, last name,
                        // email, which differs from the form's field order.
                        final String errorMessage = GRUser.register(username, password, firstName, lastName, email);
                        // Requests a refresh of the UI
                        if (getActivity() != null && getView() != null) {
                            getActivity().runOnUiThread(() -> {
                                dialog.dismiss();
                                if (errorMessage == null) {
                                    if (getArguments().getBoolean("inline_exit", false)) {
                                        FragmentHelpers.popBackStack(getFragmentManager());
                                    } else {
                                        FragmentHelpers.swapCurrentFragment(getFragmentManager(), App.navigation.getUserProfileFragment());
                                    }
                                } else {
                                    // This uses the same mapping as login, but the known code here
                                    // is "NOT-REGISTERED", shown as user_not_registered; unknown
                                    // values are shown verbatim.
                                    switch (errorMessage) {
                                        case "NOT-REGISTERED":
                                            Toast.makeText(getActivity(), R.string.user_not_registered, Toast.LENGTH_LONG).show();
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

                } else {
                    Toast.makeText(getActivity(), R.string.password_repeat_error, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(getActivity(), R.string.registration_data_incomplete, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.privacy_must_check, Toast.LENGTH_LONG).show();
        }
    }

}
