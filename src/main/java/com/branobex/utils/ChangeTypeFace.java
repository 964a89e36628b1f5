/*
 * Applies the app's Comfortaa bold or regular typeface to a view tree, loading each font from
 * assets once and reusing it for the life of the process. Callers pass a root view, and every
 * TextView below it gets the font, subclasses such as EditText included.
 */
package com.branobex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets the app's fonts from assets on a text view, or on every text view inside a layout.
 */
public class ChangeTypeFace {
    /**
     * Static cache; the Context is only read on the first call for each font.
     */
    private static Typeface boldFont, regularFont;

    public static void overrideComfortaaBoldFont(Context context, View view) {
        if (boldFont == null) {
            boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Comfortaa-Bold.ttf");
        }
        overrideFont(view, boldFont);
    }

    public static void overrideComfortaaRegularFont(Context context, View view) {
        if (regularFont == null) {
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Comfortaa-Regular.ttf");
        }
        overrideFont(view, regularFont);
    }

    private static void overrideFont(View view, Typeface typeface) {
        // ViewGroups are recursed into and never get a typeface themselves; views that are neither
        // kind are left alone.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFont(group.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
