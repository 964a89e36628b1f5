package com.branobex.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical layout manager that sizes its list to all of its rows, for lists inside a scrolling page.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
        setAutoMeasureEnabled(true);
    }
}
