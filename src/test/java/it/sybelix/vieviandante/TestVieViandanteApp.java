package it.sybelix.vieviandante;

import gpstub.GPServerStub;

/**
 * The app as runs and tests start it under Robolectric (robolectric.properties names it): before
 * the app initialises, the GP server stand-in is started once on this machine and the endpoint
 * and token settings point at it, unless they were given.
 */
public class TestVieViandanteApp extends VieViandanteApp {

    @Override
    public void onCreate() {
        synchronized (System.class) {
            if (System.getProperty("vieviandante.endpoint") == null) {
                GPServerStub server = GPServerStub.start(0, 0);
                System.setProperty("vieviandante.token", server.token());
                System.setProperty("vieviandante.endpoint", server.endpoint());
            }
        }
        super.onCreate();
    }
}
