/*
 * Turns a navigation drawer selection into a switch to another screen. navigationClicked compares
 * the id with four drawer items. Unless the calling activity is already the target, matched by
 * simple class name, it schedules a delayed start of the target with drawer transition animations.
 * Gallery, documents and app-lock switches also finish the caller, and an id matching no item does
 * nothing.
 */
package com.obdarel.filemanager.utils;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obdarel.filemanager.activity.ApplicationLockActivity;
import com.obdarel.filemanager.activity.FileBaseMainActivity;
import com.obdarel.filemanager.activity.SettingsActivity;
import com.obdarel.filemanager.app.GalleryActivity;

public class NavigationUtil {
  // NavigationUtil only supports FragmentActivity.
	private static String TAG = "NavigationUtil";

	/**
	 * Must be called on a thread with a Looper, usually the main thread, because each branch
	 * creates a new Handler bound to the current thread.
	 */
	public static void navigationClicked(final int id,
			final FragmentActivity mContext) {
		// The simple class name decides whether the screen is already shown, so a subclass with a
		// different name is not treated as the same screen.
		final String mClassName = mContext.getClass().getSimpleName();
		Log.e(TAG, "navigationClicked: mClassName" + mClassName);
		if (id == com.obdarel.filemanager.R.id.nav_gallery) {
			if (!mClassName.equals("GalleryActivity")) {
				// The switch runs 270 milliseconds later, not at once, and the Runnable holds
				// mContext until then.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent galleryIntent = new Intent(mContext,
								GalleryActivity.class);
						mContext.startActivity(galleryIntent);
						mContext
								.overridePendingTransition(
										com.obdarel.filemanager.R.anim.drawer_activity_exit,
										com.obdarel.filemanager.R.anim.drawer_activity_enter);
						// Finishing after startActivity removes the caller from the back stack, so
						// Back does not return to it.
						mContext.finish();
					}
				}, 270);
			}
		} else if (id == com.obdarel.filemanager.R.id.nav_doc) {
			if (!mClassName.equals("FileBaseMainActivity")) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent docIntent = new Intent(mContext,
								FileBaseMainActivity.class);
						// The documents screen receives a fixed absolute folder path and a
						// finish_directly flag through extras.
						docIntent
								.putExtra("foldername",
										"/storage/emulated/0/Locker/Documents");
						docIntent.putExtra("finish_directly", true);
						mContext.startActivity(docIntent);
						mContext
								.overridePendingTransition(
										com.obdarel.filemanager.R.anim.drawer_activity_exit,
										com.obdarel.filemanager.R.anim.drawer_activity_enter);
						mContext.finish();
					}
				}, 270);
			}
		} else if (id == com.obdarel.filemanager.R.id.nav_apps) {
			if (!mClassName.equals("ApplicationLockActivity")) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent appsIntent = new Intent(mContext,
								ApplicationLockActivity.class);
						mContext.startActivity(appsIntent);
						mContext
								.overridePendingTransition(
										com.obdarel.filemanager.R.anim.drawer_activity_exit,
										com.obdarel.filemanager.R.anim.drawer_activity_enter);
						mContext.finish();
					}
				}, 270);

			}
		} else if (id == com.obdarel.filemanager.R.id.nav_Settings) {
			if (!mClassName.equals("SettingsActivity")) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent settingsIntent = new Intent(mContext,
								SettingsActivity.class);
						// Unlike the other branches, the caller is not finished, so it remains
						// underneath Settings.
						mContext.startActivity(settingsIntent);
						mContext
								.overridePendingTransition(
										com.obdarel.filemanager.R.anim.drawer_activity_exit,
										com.obdarel.filemanager.R.anim.drawer_activity_enter);
					}
				}, 270);
			}
		}
	}
}
