package it.sybelix.vieviandante.data;

import android.app.Activity;

import it.drabevan.sybelix.grlib.GPInterface;

/**
 * URLs of the site's pages that the home opens.
 */
public class VieViandanteHelper {

    public static String getViaggiUrl(Activity activity) {
        return GPInterface.getPageURL("viaggi");
    }

    public static String getEventiUrl(Activity activity) {
        return GPInterface.getPageURL("eventi");
    }
}
