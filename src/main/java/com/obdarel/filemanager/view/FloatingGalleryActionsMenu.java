/*
 * Extends the library's floating actions menu without changing it: the three constructors pass
 * context, XML attributes and default style straight on, so layouts and code can refer to this
 * class instead of the library's.
 */
package com.obdarel.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * The floating "+" button that expands into the screen's actions.
 */
public class FloatingGalleryActionsMenu extends FloatingActionsMenu {
    public FloatingGalleryActionsMenu(Context context) {
        super(context);
    }

    public FloatingGalleryActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingGalleryActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
