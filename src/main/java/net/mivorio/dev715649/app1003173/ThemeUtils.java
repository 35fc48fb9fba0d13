/*
 * Reads colours from the theme. resolveAttr turns a theme attribute into the style it names,
 * resolveTheme opens that style's two text colours as a TypedArray, and themeColor or themeColorOr
 * picks the primary or the secondary colour from it. Each pick recycles the array, so a caller
 * needs a new resolveTheme call for every colour it reads.
 */
package net.mivorio.dev715649.app1003173;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme: a theme attribute that names a style (the toolbar's), and
 * that style's primary and secondary text colours.
 */
final class ThemeUtils {
    /**
     * Order matters: index 0 is the primary colour and index 1 the secondary, which is what the
     * two public themeColor methods pass as their index.
     */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The style a theme attribute refers to, or 0 when the theme sets none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references, so resourceId is the style
        // at the end of the chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colours of a style, for themeColor and themeColorOr (each reads them once). */
    static TypedArray resolveTheme(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, TEXT_COLORS);
    }

    static int themeColor(TypedArray colors) {
        return themeColorOr(colors, 0, Color.WHITE);
    }

    static int themeColorOr(TypedArray colors, int fallback) {
        return themeColorOr(colors, 1, fallback);
    }

    private static int themeColorOr(TypedArray colors, int index, int fallback) {
        int color = colors.getColor(index, fallback);
        colors.recycle();
        return color;
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
