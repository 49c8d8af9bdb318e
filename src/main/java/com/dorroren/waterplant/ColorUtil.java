/*
 * Gives the rest of the game one static call that turns a colour resource id into a colour int on
 * any Android version the app runs on.
 */
package com.dorroren.waterplant;

import android.content.Context;
import android.os.Build;

public class ColorUtil {

    /**
     * Context.getColor exists only from API level 23; older versions read the colour through
     * Resources.
     */
    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int colorResId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(colorResId);
        }
        return context.getResources().getColor(colorResId);
    }
}
