/*
 * Dialog that takes an album name. onCreate reads the rename flag and the album to rename. onClick
 * checks the name against the folder it would live in, then create or rename does the work. create
 * makes the folder, returns it in "path-return" with a trailing slash and can start
 * NewAlbumSelectActivity. rename moves the old folder, rewrites the media provider rows under it
 * and returns KEY_RENAME_ALBUM set to true.
 */
package com.obdarel.filemanager.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarel.filemanager.R;
import com.obdarel.filemanager.data.DataManager;
import com.obdarel.filemanager.data.MediaSet;
import com.obdarel.filemanager.utils.gallery.BucketNames;
import com.obdarel.filemanager.utils.gallery.GalleryUtils;

import java.io.File;

/**
 * Asks the name of an album: a new album is a new folder of the private gallery (then, if asked,
 * the items to put in it are picked); a renamed album is its folder renamed. An empty name, or
 * one another album has, is refused.
 */
public class NewAlbumDialogActivity extends FragmentActivity implements View.OnClickListener {
    public static final String KEY_CREATE_NEW_ALBUM = "create_new_album";
    public static final String KEY_NEED_SELECT_FRAGMENT = "need_select_fragment";
    public static final String KEY_RENAME_ALBUM = "rename_album";
    public static final String KEY_OLD_MEDIA_PATH = "old_media_path";
    /**
     * The media provider's Files table on the external volume, which holds rows for every media
     * type.
     */
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    private EditText mNameView;
    private TextView mErrorView;
    private boolean mRename;
    private MediaSet mOldSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_album_dialog);
        mNameView = (EditText) findViewById(R.id.new_album_name);
        mErrorView = (TextView) findViewById(R.id.new_album_error);
        findViewById(R.id.new_album_ok).setOnClickListener(this);
        findViewById(R.id.new_album_cancel).setOnClickListener(this);
        Intent intent = getIntent();
        mRename = intent.getBooleanExtra(KEY_RENAME_ALBUM, false);
        if (mRename) {
            ((TextView) findViewById(R.id.new_album_title)).setText(R.string.rename_album);
            String oldPath = intent.getStringExtra(KEY_OLD_MEDIA_PATH);
            // Null when the extra is absent or DataManager finds no set; the name field then
            // starts empty, and rename finishes without changing anything.
            mOldSet = oldPath == null ? null : DataManager.from(this).getMediaSet(oldPath);
            if (mOldSet != null) {
                mNameView.setText(mOldSet.getName());
                // Puts the cursor after the old name.
                mNameView.setSelection(mNameView.getText().length());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_album_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // Trimmed, so "  Trip  " is checked and used as "Trip".
        String name = mNameView.getText().toString().trim();
        // When renaming, the new folder sits beside the old one: for an album at /x/Old and the
        // name New, the target is /x/New. Otherwise it goes in the private folder.
        File parent = mRename && mOldSet != null && mOldSet.getAlbumFilePath() != null
                ? new File(mOldSet.getAlbumFilePath()).getParentFile()
                : new File(BucketNames.PRIVATE_FOLDER_PATH);
        File folder = new File(parent, name);
        // A "/" would make the name a nested path, so it is refused like an empty name.
        if (TextUtils.isEmpty(name) || name.contains("/")) {
            showError(R.string.album_name_empty);
        } else if (folder.exists()) {
            showError(R.string.album_name_exists);
        } else if (mRename) {
            rename(folder);
        } else {
            create(folder);
        }
    }

    private void showError(int message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void create(File folder) {
        // With existence already checked, false means the folder could not be made.
        if (!folder.mkdirs()) {
            showError(R.string.album_create_failed);
            return;
        }
        Intent result = new Intent();
        result.putExtra("path-return", folder.getPath() + "/");
        setResult(Activity.RESULT_OK, result);
        // The result is already set before the picker starts, so the caller gets the new path
        // whether or not items are picked.
        if (getIntent().getBooleanExtra(KEY_NEED_SELECT_FRAGMENT, false)) {
            Intent select = new Intent(this, NewAlbumSelectActivity.class);
            select.putExtra("targetpath", folder.getPath());
            select.putExtra("get-content", false);
            select.putExtra("media-id", 1);
            startActivity(select);
        }
        finish();
    }

    /**
     * Renames the album's folder and moves its items' rows in the media provider with it.
     */
    private void rename(File folder) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        if (mOldSet == null || mOldSet.getAlbumFilePath() == null) {
            finish();
            return;
        }
        File old = new File(mOldSet.getAlbumFilePath());
        // The folder moves first; if that fails, the provider rows are left as they were.
        if (!old.renameTo(folder)) {
            showError(R.string.album_create_failed);
            return;
        }
        ContentResolver resolver = getContentResolver();
        // The trailing slash keeps /x/Old from matching rows in /x/Older.
        String oldPrefix = old.getPath() + "/";
        Cursor cursor = resolver.query(FILES_URI, new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[] {oldPrefix + "%"}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(1);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA,
                            folder.getPath() + "/" + data.substring(oldPrefix.length()));
                    // The bucket fields are recomputed from the new folder so the rows group under
                    // the renamed album.
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                            GalleryUtils.getBucketId(folder.getPath()));
                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
                    resolver.update(FILES_URI, values, MediaStore.MediaColumns._ID + "=?",
                            new String[] {String.valueOf(cursor.getLong(0))});
                }
            } finally {
                cursor.close();
            }
        }
        // The set is told its new path after the rows are moved, and observers of the Files Uri
        // are then told to reload.
        mOldSet.renameMediaSet(this, folder.getPath());
        resolver.notifyChange(FILES_URI, null);
        Intent result = new Intent();
        result.putExtra(KEY_RENAME_ALBUM, true);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
