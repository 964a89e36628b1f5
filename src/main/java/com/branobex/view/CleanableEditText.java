/*
 * EditText that shows a clear icon at its end while it has text and empties itself when that icon
 * is tapped. A text watcher adds or removes the icon on each change. The touch handler treats a
 * finger lifted over the icon's strip as a clear.
 */
package com.branobex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.branobex.R;

/**
 * An edit text that shows a clear button at its end while it holds text; tapping it empties the field.
 */
public class CleanableEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, R.drawable.ic_clear);
        // setCompoundDrawables uses these bounds as given, so without them the icon would draw at
        // zero size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showClearButton(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showClearButton(boolean show) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables; only index 2, the right one, is swapped.
        setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hit test on the right strip: with width 600, right padding 20 and a 48 px icon, an up
        // event at x >= 532 clears the field.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
            // Clearing fires onTextChanged with length 0, which removes the icon.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
