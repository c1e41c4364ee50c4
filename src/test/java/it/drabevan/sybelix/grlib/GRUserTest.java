/*
 * Logs in, then rebuilds the profile from shared preferences, as a restart would, and checks that
 * username and password came back. It then points GPInterface at a local port expected to refuse
 * connections, checks that login answers COMM, and restores the endpoint in finally.
 */
package it.drabevan.sybelix.grlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.drabevan.sybelix.chskel.data.App;

/** The sign-in session: kept over a restart with what the recheck needs; no answer is "COMM". */
@RunWith(RobolectricTestRunner.class)
public class GRUserTest {

    @Test
    public void sessionSurvivesRestartAndNoAnswerIsComm() {
        // Null is the success answer.
        assertNull(GRUser.login("mario", "viandante"));
        GRUser.initProfile(App.shPrefs);
        assertTrue(GRUser.isLoggedIn());
        assertEquals("mario", GRUser.getUserProfile().getUsername());
        assertEquals("viandante", GRUser.getUserProfile().getPassword());

        String endpoint = GPInterface.getMainDomain();
        GPInterface.init("http://localhost:1/", GPInterface.getMainAuthentication());
        try {
            assertEquals("COMM", GRUser.login("mario", "viandante"));
        } finally {
            GPInterface.init(endpoint, GPInterface.getMainAuthentication());
        }
    }
}
