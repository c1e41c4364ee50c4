/*
 * Sets equal left/right and top/bottom padding given in dp, converting each with the display
 * density.
 */
package it.drabevan.android.midalib.graphics;

import android.view.View;

public class GraphHelper {

    public static void setPaddings(View view, int paddingXDIP, int paddingYDIP) {
        final float scale = view.getContext().getResources().getDisplayMetrics().density;
        // The cast truncates: 5 dp at density 1.5 is 7.5 and becomes 7 px.
        int paddingXPixels = (int) (paddingXDIP * scale);
        int paddingYPixels = (int) (paddingYDIP * scale);
        view.setPadding(paddingXPixels, paddingYPixels, paddingXPixels, paddingYPixels);
    }

}
