/*
 * Builds a blocking progress dialog from the simple_progress_dialog layout, shows it, and
 * optionally tints its progress bar. The light and dark variants only wrap the context in the
 * matching AppCompat dialog theme before calling the same builder.
 */
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.view.ContextThemeWrapper;

import it.drabevan.android.midalib.R;
import it.drabevan.android.midalib.graphics.ViewHelper;

public class SimpleProgressDialog {
    public static androidx.appcompat.app.AlertDialog simpleProgressDialog(Context ctx, int progressColor){
        // Not cancelable, so back presses and outside taps leave it open; the caller must dismiss
        // the returned dialog.
        androidx.appcompat.app.AlertDialog retval = new androidx.appcompat.app.AlertDialog.Builder(ctx).setView(R.layout.simple_progress_dialog).setCancelable(false).create();
        // Shown before the lookup below, so the custom layout is already in place when prgBar is
        // searched for.
        retval.show();
        // A progressColor of -1 keeps the progress bar's default color.
        if (progressColor != -1) ViewHelper.setProgressIndeterminateColor(retval.findViewById(R.id.prgBar),progressColor);
        return retval;
    }

    public static androidx.appcompat.app.AlertDialog simpleLightProgressDialog(Context ctx, int progressColor){
        return simpleProgressDialog(new ContextThemeWrapper(ctx, R.style.Theme_AppCompat_Light_Dialog),progressColor);
    }

    public static androidx.appcompat.app.AlertDialog simpleDarkProgressDialog(Context ctx, int progressColor){
        return simpleProgressDialog(new ContextThemeWrapper(ctx, R.style.Theme_AppCompat_Dialog),progressColor);
    }
}
