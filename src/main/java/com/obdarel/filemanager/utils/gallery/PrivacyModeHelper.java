/*
 * Wraps the platform's optional privacy-mode helper behind a lazily created process-wide instance.
 * When that class cannot be loaded, every query returns false and setFilePrivateFlag does nothing,
 * so callers need no availability check.
 */
package com.obdarel.filemanager.utils.gallery;

import android.content.Context;

import java.util.ArrayList;

import tct.util.privacymode.TctPrivacyModeHelper;

public class PrivacyModeHelper {
    private static PrivacyModeHelper sInstance = null;

    private TctPrivacyModeHelper mHelper;

    /**
     * The context passed on the first call builds the instance, and contexts from later calls are
     * ignored.
     */
    public static PrivacyModeHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrivacyModeHelper(context);
        }

        return sInstance;
    }

    protected PrivacyModeHelper(Context context) {

            try {
                // Looking the class up by name first turns its absence into a
                // ClassNotFoundException, handled below by leaving mHelper null.
                Class.forName("tct.util.privacymode.TctPrivacyModeHelper");
                mHelper = TctPrivacyModeHelper.createHelper(context);
            } 
            catch (ClassNotFoundException err) {
                mHelper = null;
            }

    }
    
    public boolean isInPrivacyMode() {
        return mHelper != null ? mHelper.isInPrivacyMode() : false;
    }
    
    public boolean isPrivacyModeEnable() {
        return mHelper != null ? mHelper.isPrivacyModeEnable() : false;
    }
    
    public boolean isPrivateFile(String packageName ,String data) {
        return mHelper != null ? mHelper.isPrivateFile(packageName, data) : false;
    }

    public void setFilePrivateFlag( String packageName ,ArrayList<String> data, boolean isPrivate ) {
        if (mHelper != null) {
            mHelper.setFilePrivateFlag(packageName, data, isPrivate);
        }
    }
}
