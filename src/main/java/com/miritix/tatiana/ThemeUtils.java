package com.miritix.tatiana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {
    /**
     * Material text alphas: 87% for primary text, 54% for secondary.
     */
    private static final int PRIMARY_ALPHA = 0xDE;
    private static final int SECONDARY_ALPHA = 0x8A;

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.TRANSPARENT;
    }

    /**
     * The primary text colour of the given theme.
     */
    public static int getTextColor(Context context, int themeResId) {
        TypedArray array = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });

        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    public static int toPrimaryColor(int color) {
        return withAlpha(color, PRIMARY_ALPHA);
    }

    /**
     * The colour dimmed for secondary use; with no colour, the primary one dimmed.
     */
    public static int toSecondaryColor(int color, int primaryColor) {
        return withAlpha(color != Color.TRANSPARENT ? color : primaryColor, SECONDARY_ALPHA);
    }

    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
