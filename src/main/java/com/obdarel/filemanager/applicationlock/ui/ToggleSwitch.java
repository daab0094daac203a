package com.obdarel.filemanager.applicationlock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The lock switch of an app row; the list sets its state from the data without a user change.
 */
public class ToggleSwitch extends Switch {
    public ToggleSwitch(Context context) {
        super(context);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the state shown, as the data holds it. */
    public void setCheckedInternal(boolean checked) {
        super.setChecked(checked);
    }
}
