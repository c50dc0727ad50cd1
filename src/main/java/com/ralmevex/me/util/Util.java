/*
 * Resolves a drawable's resource id from its name in the app's own package.
 */
package com.ralmevex.me.util;

import android.content.Context;

public class Util {
    public static final String DEFAULT_ICON_NAME = "ic_room_1";

    public static int getIconResId(Context ctx, String iconName) {
        int iconResId = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
        // getIdentifier returns 0 for an unknown name, so the default room icon is used instead.
        if (iconResId <= 0) {
            iconResId = ctx.getResources().getIdentifier(DEFAULT_ICON_NAME, "drawable", ctx.getPackageName());
        }
        return iconResId;
    }
}
