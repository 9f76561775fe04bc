package com.music.tonykakkarsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour of a theme attribute of the context, 0 when unresolved. */
    public static int getColorAttr(Context context, int attr) {
        return getColorAttr(context, attr, 0);
    }

    /** The colour of a theme attribute of the context, fallback when unresolved. */
    static int getColorAttr(Context context, int attr, int fallback) {
        if (context == null) {
            return fallback;
        }
        return readColor(context.getTheme(), attr, fallback);
    }

    /** The resource id a theme attribute points to, 0 when unresolved. */
    public static int resolveAttr(Context context, int attr) {
        if (context == null) {
            return 0;
        }
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme loadThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        if (styleResId != 0) {
            theme.applyStyle(styleResId, true);
        }
        return theme;
    }

    /** colorAccent of the theme, -1 when none. */
    public static int getAccentFromStyle(Resources.Theme theme) {
        return readColor(theme, R.attr.colorAccent, -1);
    }

    /** android:textColorSecondary of the theme, else the accent. */
    public static int getSecondaryColor(Resources.Theme theme, int accent) {
        return readColor(theme, android.R.attr.textColorSecondary, accent);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        if (theme == null) {
            return fallback;
        }
        int color = fallback;
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // A colour state list gives its default colour.
            if (array.hasValue(0)) {
                color = array.getColor(0, fallback);
            }
        } catch (UnsupportedOperationException exception) {
            color = fallback;
        } catch (Resources.NotFoundException exception) {
            color = fallback;
        } finally {
            array.recycle();
        }
        return color;
    }
}
