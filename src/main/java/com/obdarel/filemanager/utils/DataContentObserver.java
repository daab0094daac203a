/*
 * Registers itself on the media store's external files URI once started, then runs the given
 * Runnable on each change, delivered through the Handler passed in.
 */
package com.obdarel.filemanager.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * Watches the media provider's files while a file screen shows and runs the screen's refresh
 * when they change.
 */
public class DataContentObserver extends ContentObserver {
    private final Context mContext;
    private final Runnable mOnChange;
    private boolean mWatching;

    public DataContentObserver(Context context, Handler handler, Runnable onChange) {
        super(handler);
        // Keeps the application context, so the observer holds no reference to the screen that
        // built it.
        mContext = context.getApplicationContext();
        mOnChange = onChange;
    }

    public void startFileTimerWatcher() {
        // The flag keeps repeated starts from registering the same observer a second time.
        if (!mWatching) {
            mContext.getContentResolver().registerContentObserver(
                    MediaStore.Files.getContentUri("external"), true, this);
            mWatching = true;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        mOnChange.run();
    }
}
