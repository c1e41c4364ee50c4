/*
 * Opens the registration fragment over home and submits the form four times, reading the toast
 * each submit raises. The cases follow the form's order of checks: privacy box, empty fields,
 * mismatched passwords, then a refusal for a username already taken. A final check confirms that
 * no session was opened. The register helper resets the toast shadow before each submit, so a
 * toast left from the previous case cannot satisfy its wait.
 */
package it.drabevan.sybelix.chskel.fragments.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.grlib.GRUser;
import it.sybelix.vieviandante.AppDriver;

/** The registration form's refusals, in the order it checks them, and a username already taken. */
@RunWith(RobolectricTestRunner.class)
public class UserRegistrationFragmentSkelTest {

    @Test
    public void refusals() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        // The fragment transaction runs on the main looper, not at once, hence the wait for the
        // privacy box that follows.
        FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeUserRegistrationFragment(false));
        AppDriver.waitUntil(() -> root.findViewById(R.id.chkPrivacy) != null);

        assertEquals("Per registrarti devi accettare l'informativa sulla privacy",
                register(root, false, "carla", "pw", "pw", "carla@example.org"));
        assertEquals("Inserisci nome utente, password ed email", register(root, true, "carla", "pw", "pw", ""));
        assertEquals("Le due password non coincidono", register(root, true, "carla", "pw", "pv", "carla@example.org"));
        // This submit passes every local check, so the refusal comes from the registration attempt
        // itself.
        assertEquals("Registrazione non riuscita", register(root, true, "mario", "pw", "pw", "m@example.org"));
        assertFalse(GRUser.isLoggedIn());
    }

    private static String register(View root, boolean privacy, String user, String pw, String again, String email) {
        ShadowToast.reset();
        // First and last names are fixed, so only the four arguments vary between cases; form and
        // fields pair up by index.
        String[] form = {user, pw, again, email, "Carla", "Verdi"};
        int[] fields = {R.id.edUsername, R.id.edPassword, R.id.edPasswordC, R.id.edEmail, R.id.edFirstName, R.id.edLastName};
        for (int i = 0; i < form.length; i++)
            ((TextView) root.findViewById(fields[i])).setText(form[i]);
        ((CheckBox) root.findViewById(R.id.chkPrivacy)).setChecked(privacy);
        root.findViewById(R.id.btRegistration).performClick();
        // The toast may come after background work, so the looper is run until one appears.
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
