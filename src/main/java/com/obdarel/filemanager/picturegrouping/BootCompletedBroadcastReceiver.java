/*
 * Starts PrefetchService whenever this receiver gets a broadcast, logging the call first; the
 * intent's action and extras are never read.
 */
package com.obdarel.filemanager.picturegrouping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdarel.filemanager.ui.Log;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompletedBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "BootCompletedBroadcastReceiver.onReceive");
        Intent i = new Intent(context, PrefetchService.class);
        context.startService(i);
    }

}
