/*
 * Moves each file listed under the Locker root into a Photos folder when its MIME type starts with
 * image/ or video/, and into Documents otherwise, updating MediaStore for each file that moved.
 * The work runs in onHandleIntent on the IntentService worker thread, using the MediaStoreHelper
 * made in onCreate and dropped in onDestroy. When it is done, a static listener set through
 * setUpdateUI gets a Message whose what is the request's INDEX_FLAG extra and whose data holds
 * whether every move succeeded.
 */
package com.obdarel.filemanager.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obdarel.filemanager.manager.MediaStoreHelper;
import com.obdarel.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoveLockerRootFileService extends IntentService {
    public static final String TAG = MoveLockerRootFileService.class.getSimpleName();
	/**
	 * Intent extra key whose int value becomes the reply message's what, or 0 when absent.
	 */
	public static final String INDEX_FLAG = "index_flag";

	/**
	 * Per-file working values, overwritten on each pass of the loop in onHandleIntent.
	 */
	private String type = "*/*";
	private String filePath = null;
	private List<File> allFiles = new ArrayList<File>();
	private String destFilePath = null;
	private List<String> paths = null;
	private List<String> types = null;
	private MediaStoreHelper mMediaProviderHelper = null;
	
	public MoveLockerRootFileService() {
		super("MoveLockRootFile");
	}

	public MoveLockerRootFileService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMediaProviderHelper = new MediaStoreHelper(this);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMediaProviderHelper = null;
	}
	
	/**
	 * One listener shared by all instances; it is called on the service's worker thread.
	 */
	public static MoveLockRootFileUpdateUI updateUI;
	public interface MoveLockRootFileUpdateUI {
		public void updateUI(Message msg);
	}
	
	public static void setUpdateUI(MoveLockRootFileUpdateUI ui) {
		updateUI = ui;
	}
	
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		allFiles = getLockerRootFiles();
		// Starts false, so a null or empty listing, or a missing helper, reports false.
		boolean isMoveSuccess = false;
		paths = new ArrayList<String>();
		types = new ArrayList<String>();
		
		if (allFiles != null && !allFiles.isEmpty() && mMediaProviderHelper != null) {
			isMoveSuccess = true;
			for (File file : allFiles) {
				type = FileUtils.getMIMEType(false, this, file.getPath(), file.getName());
				filePath = file.getPath();
				Log.i(TAG, "type------------------->" + type);
				String destDir;
				// A null type goes to Documents.
				if (null != type && (type.startsWith("image/") || type.startsWith("video/"))) {
					destDir = "/storage/emulated/0/Locker/Photos";
				} else {
					destDir = "/storage/emulated/0/Locker/Documents";
				}
				boolean moved = FileUtils.moveFile(filePath, destDir);
				// The reported value is true only when every file moved.
				isMoveSuccess &= moved;
				if (moved) {
					// The old path leaves MediaStore only once the file has moved.
					mMediaProviderHelper.deleteFileInMediaStore(filePath);
					// For a.jpg typed image/jpeg this gives
					// "/storage/emulated/0/Locker/Photos/a.jpg".
					destFilePath = destDir + File.separator + file.getName();			
					ContentValues values = new ContentValues();
					// With a null type the old row is removed but no new one is inserted.
					if (type != null) {
						if (type.startsWith("image/")) {
							values.put(Media.DATA, destFilePath);
							values.put(Media.MIME_TYPE, type);
							getContentResolver().insert(Images.Media.getContentUri("external"), values);
						} else if (type.startsWith("video/")) {
							values.put(Video.Media.DATA, destFilePath);
							values.put(Video.Media.MIME_TYPE, type);
							// The duration is read by opening the file at its new path.
							values.put(Video.VideoColumns.DURATION, getVideoDuration(destFilePath));
							getContentResolver().insert(Video.Media.getContentUri("external"), values);
						} else {
							values.put(Files.FileColumns.DATA, destFilePath);
							values.put(Files.FileColumns.MIME_TYPE, type);
							getContentResolver().insert(Files.getContentUri("external"), values);
						}
					}
				}
			}
		}
		
		Log.i(TAG, "is move success:" + isMoveSuccess);
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("file has moved", isMoveSuccess);
		// The reply's what echoes the request so the listener can match it.
		message.what = intent.getIntExtra(INDEX_FLAG, 0);
		message.setData(bundle);
		
		if (updateUI != null) {
			updateUI.updateUI(message);
		}
	}
	
	/**
	 * Prepares a MediaPlayer on the path, reads getDuration and releases the player; exceptions
	 * from setDataSource or prepare are printed, and the method still goes on to getDuration and
	 * release.
	 */
	private double getVideoDuration(String filePath) {
        double duration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {                
        	mp.setDataSource(filePath);
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        duration = mp.getDuration();
        Log.i(TAG, "duration:" + duration);
        mp.release();
        return duration;
    }
	/**
	 * Lists files from the Locker root through FileUtils; onHandleIntent handles a null or empty
	 * result.
	 */
	private List<File> getLockerRootFiles() {
		return FileUtils.listAllFile("/storage/emulated/0/Locker");
	}
}
