/*
 * A PreferenceCategory whose framework constructors pass straight through, so it can be declared
 * and inflated from preference XML; it adds no behaviour of its own.
 */
package com.obdarel.filemanager.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/**
 * The gallery settings' category, declared in gallery_settings_preferences.
 */
public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
