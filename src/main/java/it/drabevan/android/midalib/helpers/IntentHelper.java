package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Starts the system intents: web, phone, mail, navigation, sharing.
 */
public class IntentHelper {

    /**
     * Outside an Activity the intent needs a new task.
     */
    private static void start(Context ctx, Intent intent) {
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * A null or empty url does nothing.
     */
    public static void openWeb(Context ctx, String url) {
        if (url == null || url.isEmpty()) return;
        start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * A chooser for sending subject and body as plain text; the caller starts it.
     */
    public static Intent launchShare(Activity act, String subject, String body, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, body);
        return Intent.createChooser(send, chooserTitle);
    }

    /**
     * Shows the number and dials it once the user confirms.
     */
    public static void askAndCallNumber(final Context ctx, final String phone) {
        new AlertDialog.Builder(ctx)
                .setMessage(phone)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> start(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void openEmail(Context ctx, String address, String subject) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        start(ctx, mail);
    }

    /**
     * Hands the coordinates to a maps or navigation app.
     */
    public static void openNavigatorTo(Context ctx, double lat, double lon) {
        start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon)));
    }
}
