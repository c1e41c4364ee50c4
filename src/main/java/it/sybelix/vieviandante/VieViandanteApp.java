package it.sybelix.vieviandante;

import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.NavigationHelper;
import it.sybelix.vieviandante.data.VieViandanteNavigation;

/**
 * The application: the skeleton's App with this app's navigation.
 */
public class VieViandanteApp extends App {

    @Override
    protected NavigationHelper createNavigation() {
        return new VieViandanteNavigation();
    }
}
