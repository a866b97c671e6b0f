package com.zenrelor.el.jaylani.sonlikaer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles out of the current theme. Colours are -1 when the theme has none. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource a theme attribute points to (a style, a colour...), 0 when it is not set.
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute yields
        // the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The context's theme with the given style laid over it.
    static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged; applyStyle then works only on
        // the copy.
        theme.setTo(context.getTheme());
        // Passing true lets the style override attributes that the theme already sets.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    // The theme's secondary text colour, or the active colour at half its alpha.
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        // The alpha is shifted right by one: 0xFF336699 gives 0x7F336699.
        int dimmed = (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
        return getColor(theme, android.R.attr.textColorSecondary, dimmed);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // getColor also takes a colour state list and gives its default colour.
            return values.getColor(0, fallback);
        } finally {
            // Recycled even when getColor throws.
            values.recycle();
        }
    }
}
