/*
 * Finds a toolbar's navigation button by scanning its children, and wraps it as a showcase target;
 * callers get a checked exception when no child matches.
 */
package com.branobex.view;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * Showcase targets for views that a layout does not name, such as a toolbar's navigation button.
 */
public class ViewTargets {

    public static ViewTarget navigationButtonViewTarget(Toolbar toolbar) throws MissingViewException {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The drawable is compared by reference, so a button matches only if it holds the very
            // icon object that the toolbar reports.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return new ViewTarget(child);
            }
        }
        throw new MissingViewException("The toolbar has no navigation button");
    }

    public static class MissingViewException extends Exception {
        public MissingViewException(String message) {
            super(message);
        }
    }
}
