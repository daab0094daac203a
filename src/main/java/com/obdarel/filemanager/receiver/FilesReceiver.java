/*
 * Resets sort and view preferences and evicts a cache entry in response to broadcasts. The reset
 * action writes the default sort value 0 into two preference stores, sets the view mode to
 * "listMode" and removes the show-hidden preference. A system time change removes the entry keyed
 * "0" from the application's cache. The application instance is captured once at construction and
 * is null-checked before use.
 */
package com.obdarel.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.utils.SharedPreferenceUtils;

public class FilesReceiver extends BroadcastReceiver{
	
	public static final String PREF_BY = "sort_item";
	private static final String TAG = FilesReceiver.class.getSimpleName();
	private FileManagerApplication mApplication;
	private String prefsNames;
	
	public FilesReceiver() {
		super();
		// Fetched once per receiver instance; the time-change branch guards against this or its
		// cache being null.
		mApplication = FileManagerApplication.getInstance();
		prefsNames = "com.obdarel.filemanager_preferences";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.obdarel.filemanager.LAUNCH_DEVICE_RESET")) {
		   Log.d("TAG", "Receive com.obdarel.filemanager.LAUNCH_DEVICE_RESET");
			// Reset sort and view preferences to their defaults
		   SharedPreferences defaultPrefs = context.getSharedPreferences(prefsNames, Context.MODE_PRIVATE);
		   SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
		   defaultEditor.putInt(PREF_BY, 0);
		   // commit writes synchronously, so this store is already updated before the second one
		   // is edited.
		   defaultEditor.commit();
		   
		   SharedPreferences prefs = context.getSharedPreferences("filemanager_sp", Context.MODE_PRIVATE);
		   SharedPreferences.Editor editor = prefs.edit();
		   editor.putInt("pref_sort_by", 0);
		   
		   editor.putString("pref_view_by", "listMode");
		   editor.commit();
	       SharedPreferenceUtils.removeShowHiddenPref(context);

		} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
			if( mApplication!=null && mApplication.mCache!=null){
			   mApplication.mCache.removeCache("0");
			}
		}
	}
}
