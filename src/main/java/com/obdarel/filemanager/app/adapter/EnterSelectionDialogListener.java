/*
 * Dialog button handler that marks the first-open tip as seen in shared preferences, then puts the
 * album set adapter into selection mode and closes the dialog.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class EnterSelectionDialogListener implements DialogInterface.OnClickListener {
    private final SharedPreferences.Editor editor;
    private final AlbumSetDataAdapter adapter;

    EnterSelectionDialogListener(AlbumSetDataAdapter adapter, SharedPreferences.Editor editor) {
        this.adapter = adapter;
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        editor.putString("first_open_album", "not_first");
        editor.apply();
        // Selection mode starts only after the flag is queued, so the tip will not return on the
        // next open.
        adapter.mSelectionManager.enterSelectionMode();
        dialogInterface.dismiss();
    }
}
