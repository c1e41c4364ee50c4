/*
 * Builds and shows a dialog with three switches for POIs, accommodations and services, preset from
 * the arguments. When offline mode is on and the device has no connection, each switch is enabled
 * only if that category is stored locally for the given area. The callback's onViewSetup runs
 * after the dialog is shown, and onOk receives the three switch states when OK is pressed.
 */
package it.drabevan.sybelix.chskel.components;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.grlib.model.MComprensorio;

/**
 * Show a filter dialog with POI, Accomodations and services enable/disable
 */
public class FilterPopupDialog {
    // Overridable label values
    public static int POI_LABEL_R = R.string.pois_lbl;
    /**
     * Static label resources; assigning new ids changes the labels of every dialog shown
     * afterwards.
     */
    public static int SA_LABEL_R = R.string.accomodations_lbl;
    public static int SRV_LABEL_R = R.string.services_lbl;

    public interface FilterPopupCallback {
        void onViewSetup(Dialog d);
        void onOk(boolean POIs, boolean Accomodations, boolean services);
    }

    public static void showFilterDialog(Activity ctx,
                                        boolean offlineMode,
                                        MComprensorio comprensorio,
                                        boolean POIs, boolean Accomodations, boolean services,
                                        FilterPopupCallback callback) {
        // Show popup
        final Dialog d = new Dialog(new ContextThemeWrapper(ctx, R.style.Theme_AppCompat_Light));

        d.setContentView(R.layout.filter_popup);
        d.setTitle(R.string.filter);

        // Set labels for switches
        ((TextView) d.findViewById(R.id.txtSwPOI)).setText(POI_LABEL_R);
        ((TextView) d.findViewById(R.id.txtSwAcc)).setText(SA_LABEL_R);
        ((TextView) d.findViewById(R.id.txtSwSrv)).setText(SRV_LABEL_R);

        final Switch swPOI = (Switch) d.findViewById(R.id.swPOI);
        final Switch swAcc = (Switch) d.findViewById(R.id.swAcc);
        final Switch swSrv = (Switch) d.findViewById(R.id.swSrv);

        // Hide custom switch category if not enabled
        d.findViewById(R.id.vSwSrv).setVisibility(
                AppConfig.IS_GEOROUTER || !AppConfig.FEAT_SERVICES_ON_MAP ?
                        View.GONE : View.VISIBLE);

        // The services switch is preset even when its row is hidden, so onOk then reports the
        // passed value unchanged.
        swPOI.setChecked(POIs);
        swAcc.setChecked(Accomodations);
        swSrv.setChecked(services);

        // Check offline status
        boolean noConn = !HardwareHelper.isDeviceOnline(ctx) && offlineMode;
        // Example: offline mode on, device offline, POIs stored locally but accommodations not,
        // leaves the POI switch usable and the accommodation switch locked at its preset value.
        swPOI.setEnabled(!noConn || LocalStorage.arePOIsOffline(comprensorio));
        swAcc.setEnabled(!noConn || LocalStorage.areAccomodationsOffline(comprensorio));
        swSrv.setEnabled(!noConn || LocalStorage.areServicesOffline(comprensorio));

        // Set switch brand color
        ViewHelper.setSwitchColor(swPOI, AppTheme.COLOR_ACCENT_R, R.color.quasigrigio);
        ViewHelper.setSwitchColor(swAcc, AppTheme.COLOR_ACCENT_R, R.color.quasigrigio);
        ViewHelper.setSwitchColor(swSrv, AppTheme.COLOR_ACCENT_R, R.color.quasigrigio);
        // onViewSetup runs after show, so the callback receives a dialog that is already
        // displayed; a null callback is skipped here and at OK.
        d.show();
        if(callback!=null) callback.onViewSetup(d);

        // Setup button
        d.findViewById(R.id.btOk).setOnClickListener((v) -> {
            // The dialog is dismissed before onOk, so the callback runs with it already closed.
            d.dismiss();
            if (callback != null)
                callback.onOk(swPOI.isChecked(), swAcc.isChecked(), swSrv.isChecked());
        });
    }

}
