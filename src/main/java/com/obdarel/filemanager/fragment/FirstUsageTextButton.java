/*
 * A TextView with two thin wrappers: one sets its text from a string resource id, the other sets
 * its click listener.
 */
package com.obdarel.filemanager.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The text button of the first-use slides (e.g. Skip).
 */
public class FirstUsageTextButton extends TextView {
    public FirstUsageTextButton(Context context) {
        super(context);
    }

    public FirstUsageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonText(int resId) {
        setText(resId);
    }

    /**
     * The view keeps one click listener, so a second registration replaces the first.
     */
    public void registerOnClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
