/*
 * Adds nothing to the library's floating action button: each of its three constructors passes the
 * context, XML attributes and default style straight to the library class, so layouts can name
 * this one.
 */
package com.obdarel.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An action of the floating actions menu.
 */
public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {
    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
