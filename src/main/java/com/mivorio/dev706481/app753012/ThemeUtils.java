/*
 * Thin helpers over the theme: attribute lookups through TypedValue or TypedArray, each array
 * recycled in finally.
 */
package com.mivorio.dev706481.app753012;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the screens' themes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, or 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references follows an attribute that points at a colour resource, so data
        // holds the final ARGB value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource (such as a style) a theme attribute names, or 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Without resolving references, data keeps the resource id the attribute points at instead
        // of its value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context with the given style laid over its theme. */
    static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    /** The active colour dimmed by the theme's alpha for disabled things. */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            float alpha = array.getFloat(0, 0.5f);
            // Scales only the alpha byte: 0xFF336699 with 0.5 gives round(127.5) = 128, so
            // 0x80336699.
            return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
        } finally {
            array.recycle();
        }
    }
}
