/*
 * Drives the account screens in one scenario: it opens the login fragment directly, since the home
 * does not link it, then checks the error toasts of two refused logins. A good login follows, with
 * its profile texts, and a logout that must leave only the home. Registration comes next, through
 * the privacy WebView and back, then a second logout. Login state is checked both on screen and
 * through GRUser.isLoggedIn, and assertBackOnHome confirms each logout leaves exactly one home
 * fragment and an open activity.
 */
package it.sybelix.vieviandante;

import static it.sybelix.vieviandante.AppDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.sybelix.chskel.MainActivitySkel;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.fragments.HomeFragmentSkel;
import it.drabevan.sybelix.grlib.GRUser;

/**
 * User screens (not linked from the home): login against the sign-in stand-in, its refusals, the
 * profile with logout, and registration of a new user with its privacy page.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void loginProfileLogoutAndRegistration() {
        MainActivitySkel main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        // The login fragment goes on the back stack; there is no home button to reach it.
        FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeUserLoginFragment(false));
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Accedi") != null);

        // A known user with a wrong password and an unknown user give different toast texts; login
        // returns the toast that was shown.
        assertEquals("Wrong password", login(root, "mario", "sbagliata"));
        assertEquals("Nome utente o password errati", login(root, "luigi", "viandante"));
        type(root, R.id.edPassword, "viandante");
        type(root, R.id.edUsername, "mario");
        AppDriver.tap(root, "Accedi");
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Esci") != null);
        // The password is masked as eight asterisks, while "viandante" has nine letters, so the
        // mask does not follow the password's length.
        assertEquals("[Vie Viandante, Nome utente, mario, Password, ********, Email, mario.rossi@example.org, Nome, Mario, "
                + "Cognome, Rossi, Esci]", AppDriver.texts(root).toString());

        AppDriver.tap(root, "Esci");
        AppDriver.waitUntil(() -> shown(main) instanceof HomeFragmentSkel);
        assertFalse(GRUser.isLoggedIn());
        assertBackOnHome(main, root);

        // Login is reopened the same way, because the home has no route to it.
        FragmentHelpers.changeFragmentWithBack(main.getSupportFragmentManager(), App.navigation.forgeUserLoginFragment(false));
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Registrati") != null);
        AppDriver.tap(root, "Registrati");
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Ripeti la password") != null);
        AppDriver.tap(root, "Leggi l'informativa sulla privacy");
        // The privacy page is a fragment whose root view is the WebView itself.
        AppDriver.waitUntil(() -> shown(main).getView() instanceof WebView);
        assertTrue(shadowOf((WebView) shown(main).getView()).getLastLoadedUrl().endsWith("/privacy-app"));
        // Back must return to the filled registration form, which the wait on the repeat-password
        // label confirms.
        main.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Ripeti la password") != null);

        // form and fields are parallel arrays: index i types form[i] into fields[i], so both must
        // keep the same length and order. "segreta" goes twice, once into the password field and
        // once into its confirmation.
        String[] form = {"anna", "segreta", "segreta", "anna@example.org", "Anna", "Bianchi"};
        int[] fields = {R.id.edUsername, R.id.edPassword, R.id.edPasswordC, R.id.edEmail, R.id.edFirstName, R.id.edLastName};
        for (int i = 0; i < form.length; i++)
            type(root, fields[i], form[i]);
        ((CheckBox) root.findViewById(R.id.chkPrivacy)).setChecked(true);
        AppDriver.tap(root, "Registrati");
        AppDriver.waitUntil(() -> AppDriver.byText(root, "Esci") != null);
        // After registering, the profile shows the entered username, email and names.
        assertTrue(AppDriver.texts(root).containsAll(java.util.List.of("anna", "anna@example.org", "Anna", "Bianchi")));
        assertTrue(GRUser.isLoggedIn());
        AppDriver.tap(root, "Esci");
        assertBackOnHome(main, root);
    }

    /** After logout only the home is left: a screen opened from it steps back to it, and the app stays open. */
    private static void assertBackOnHome(MainActivitySkel main, View root) {
        // Waits for the home before tapping, since the logout goes back to it asynchronously.
        AppDriver.waitUntil(() -> shown(main) instanceof HomeFragmentSkel);
        AppDriver.tap(root, "Cosa vedere");
        AppDriver.waitUntil(() -> {
            // The list must have rows, not just exist, so the opened screen has finished loading
            // before going back.
            ListView lv = AppDriver.screen(main).findViewById(R.id.lvContent);
            return lv != null && lv.getChildCount() > 0;
        });
        AppDriver.back(main, 1);
        // The banner drawable coming back marks the home as redrawn after the back step.
        AppDriver.waitUntil(() -> ((ImageView) main.findViewById(R.id.imgBanner)).getDrawable() != null);
        assertTrue(shown(main) instanceof HomeFragmentSkel);
        assertFalse(main.isFinishing());
        // Exactly one fragment must sit in the placeholder container; more would mean screens
        // stacked over the home.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == FragmentHelpers.FRAGMENT_PLACEHOLDER).count());
    }

    /**
     * The toast record is reset first; otherwise the toast of an earlier attempt would end the
     * wait at once and be returned.
     */
    private static String login(View root, String user, String password) {
        ShadowToast.reset();
        type(root, R.id.edUsername, user);
        type(root, R.id.edPassword, password);
        AppDriver.tap(root, "Accedi");
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The text is set directly on the field, without key events.
     */
    private static void type(View root, int field, String text) {
        ((TextView) root.findViewById(field)).setText(text);
    }
}
