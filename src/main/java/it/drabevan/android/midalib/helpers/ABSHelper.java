package it.drabevan.android.midalib.helpers;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import it.drabevan.android.midalib.components.TypefaceSpan;

//region ActionBar

/**
 * Metodi utilizzati per l'actionbar
 */
public class ABSHelper {

    /**
     * Date la mainactivity, dato il font, modifica il titolo nella actionbar
     *
     * @param context
     * @param newFont
     * @param strRes
     */
    public static void setTitleWithFont(AppCompatActivity context, Typeface newFont, int strRes) {
        // A null activity is ignored, and in that case the string resource is never resolved.
        if (context != null)
            setTitleWithFont(context.getSupportActionBar(), newFont, context.getString(strRes));
    }


    /**
     * Date la mainactivity, dato il font, modifica il titolo nella actionbar
     *
     * @param context
     * @param newFont
     * @param title
     */
    public static void setTitleWithFont(AppCompatActivity context, Typeface newFont, String title) {
        if (context != null) setTitleWithFont(context.getSupportActionBar(), newFont, title);
    }

    /**
     * abs must be non-null; getSupportActionBar returns null when the activity has no action bar.
     * A null title leaves the current title unchanged.
     */
    public static void setTitleWithFont(ActionBar abs, Typeface newFont, String title) {
        if (title != null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(newFont), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            abs.setTitle(s);
        }
    }

    public static void setBackgroundColor(ActionBar abs, int color) {
        abs.setBackgroundDrawable(new ColorDrawable(color));
    }

    //endregion
}
