package com.miritix.tatiana;

import android.content.Context;

/**
 * The app's name, as its manifest labels it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * With no resource (0 or -1), the label the package manager gives.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
