/*
 * Stand-in for appcompat 22's android.support.v7.internal.widget.ListViewCompat, which rey material
 * 1.2.1's ListView (and so its SimpleDialog, the logout confirmation) extends; the support 28 library
 * that the app uses no longer has it. The rey list needs only a ListView with these constructors.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewCompat extends ListView {

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
