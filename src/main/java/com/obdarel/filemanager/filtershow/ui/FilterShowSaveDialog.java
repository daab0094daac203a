/*
 * Offers three ways to finish an edit as dialog buttons. Each button posts its own empty message
 * to the given handler, so the editing screen acts on the choice on that handler's thread.
 */
package com.obdarel.filemanager.filtershow.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.obdarel.filemanager.R;

/**
 * Asks how to save an edit: as a copy (message 4096), over the original (4097), or to leave
 * without saving (4098); the choice is sent to the handler.
 */
public class FilterShowSaveDialog extends AlertDialog {
    public static final int SAVE_AS_COPY = 4096;
    public static final int SAVE_OVERWRITE = 4097;
    public static final int EXIT_WITHOUT_SAVING = 4098;

    public FilterShowSaveDialog(Context context, final Handler handler, int type) {
        super(context);
        setTitle(R.string.save_dialog_title);
        setButton(BUTTON_POSITIVE, context.getString(R.string.save_as_copy), send(handler, SAVE_AS_COPY));
        setButton(BUTTON_NEUTRAL, context.getString(R.string.save_overwrite), send(handler, SAVE_OVERWRITE));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.exit_without_saving), send(handler, EXIT_WITHOUT_SAVING));
    }

    /**
     * Each button gets a listener that ignores which and sends only its fixed what code.
     */
    private static DialogInterface.OnClickListener send(final Handler handler, final int what) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(what);
            }
        };
    }
}
