/*
 * Dialog button handler that marks the first-open tip as seen and closes the dialog, leaving
 * selection mode unchanged.
 */
package com.obdarel.filemanager.app.adapter;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class FirstOpenDialogListener implements DialogInterface.OnClickListener {
    private final SharedPreferences.Editor editor;
    private final AlbumSetDataAdapter adapter;

    FirstOpenDialogListener(AlbumSetDataAdapter adapter, SharedPreferences.Editor editor) {
        this.adapter = adapter;
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        editor.putString("first_open_album", "not_first");
        // apply() queues the write without blocking the UI thread.
        editor.apply();
        dialogInterface.dismiss();
    }
}
