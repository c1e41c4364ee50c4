/*
 * Builds public web links for resources and tours and opens the system share flow.
 * AppConfig.IS_GEOROUTER chooses whether GPInterface or GRInterface supplies the default domain
 * and the language. When a comprensorio is given, its own url takes precedence over the default
 * domain.
 */
package it.drabevan.sybelix.chskel.data;

import android.app.Activity;
import android.content.Intent;

import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.model.MAccomodation;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MPOI;
import it.drabevan.sybelix.grlib.model.MService;
import it.drabevan.sybelix.grlib.model.MTour;
import it.drabevan.sybelix.grlib.model.MTrack;

public class ShareHelper {

    public static void launchShare(Activity context, String subject, String body) {
        // Nothing is started when body is null or when IntentHelper returns no Intent.
        if (body != null) {
            Intent intent = IntentHelper.launchShare(context, subject, body, null);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    public static String getShareURL(MBase base, MComprensorio comprensorio) {
        if (!AppConfig.IS_GEOROUTER) {
            // The domain is joined to the language directly, with no separator in between, and
            // "/resource/" follows the language.
            String comprensorioUrl = comprensorio == null ? GPInterface.getMainDomain() : comprensorio.url();
            String base_url = comprensorioUrl + GPInterface.getLanguage() + "/resource/";
            // The MPOI test excludes MService, so a service gets the "service/" segment rather
            // than "poi/". Any base that matches none of the four checked types returns null.
            if (base instanceof MAccomodation) {
                base_url += "accomodation/" + base.slug;
            } else if (base instanceof MPOI && !(base instanceof MService)) {
                base_url += "poi/" + base.slug;
            } else if (base instanceof MService) {
                base_url += "service/" + base.slug;
            } else if (base instanceof MTrack) {
                base_url += "statictrack/" + base.slug;
            } else {
                base_url = null;
            }
            return base_url;
        } else {
            String comprensorioUrl = comprensorio == null ? GRInterface.getMainDomain() : comprensorio.url();
            String base_url = comprensorioUrl + GRInterface.getLanguage() + "/";
            // This mode uses pk instead of slug for accommodations, and MPOI carries no MService
            // exclusion. A track needs a non-null category whose resourceType is STATICTRACK or
            // TRACK; otherwise the result is null. For example, a TRACK with slug "s" gives domain
            // + language + "/resource/track/s".
            if (base instanceof MAccomodation) {
                base_url += "resource/accomodation/" + base.pk;
            } else if (base instanceof MPOI) {
                base_url += "resource/poi/" + base.slug;
            } else if (base instanceof MTrack && base.category != null) {
                if (base.category.resourceType == GRInterface.GRResourceType.STATICTRACK) {
                    base_url += "resource/statictrack/" + base.slug;
                } else if (base.category.resourceType == GRInterface.GRResourceType.TRACK) {
                    base_url += "resource/track/" + base.slug;
                } else {
                    base_url = null;
                }
            } else {
                base_url = null;
            }
            return base_url;
        }
    }

    public static String getShareURL(MTour tour, MComprensorio comprensorio) {
        // Tours get a "tour/" path built from the slug in either mode, so this method never
        // returns null for a non-null tour.
        if (!AppConfig.IS_GEOROUTER) {
            String comprensorioUrl = comprensorio == null ? GPInterface.getMainDomain() : comprensorio.url();
            String base_url = comprensorioUrl + GPInterface.getLanguage() + "/resource/";
            base_url += "tour/" + tour.slug;
            return base_url;
        } else {
            String comprensorioUrl = comprensorio == null ? GRInterface.getMainDomain() : comprensorio.url();
            String base_url = comprensorioUrl + GRInterface.getLanguage() + "/";
            base_url += "resource/tour/" + tour.slug;
            return base_url;
        }
    }
}
