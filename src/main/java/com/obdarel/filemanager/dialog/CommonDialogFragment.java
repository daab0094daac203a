package com.obdarel.filemanager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obdarel.filemanager.R;

/**
 * The confirm dialog of the file screens. Its buttons go to the activity's
 * DialogInterface.OnClickListener, which tells the dialogs apart by getDialogTag().
 */
public class CommonDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String KEY_MESSAGE = "message";

    /** The message dialog on screen, or null. */
    public static CommonDialogFragment mShowMessageDialogFragment;
    private static String sDialogTag;
    private static String sFolderName;

    private FragmentManager mFragmentManager;

    public static CommonDialogFragment getInstance() {
        return mShowMessageDialogFragment;
    }

    public static CommonDialogFragment getInstance(FragmentManager fm, String message, String tag) {
        CommonDialogFragment fragment = new CommonDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);
        fragment.mFragmentManager = fm;
        sDialogTag = tag;
        return fragment;
    }

    /** Tag of the dialog shown last. */
    public static String getDialogTag() {
        return sDialogTag;
    }

    /** Name typed in a rename dialog; none of the dialogs here asks for one. */
    public static String getFolderName() {
        return sFolderName;
    }

    public void showDialog() {
        mShowMessageDialogFragment = this;
        show(mFragmentManager, sDialogTag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The exit dialog's positive button keeps the tasks running; its negative one stops them
        // and exits.
        boolean exit = "exitDialogTag".equals(sDialogTag);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(exit ? R.string.exit_dialog_keep : R.string.task_ok, this)
                .setNegativeButton(exit ? R.string.exit_dialog_stop : R.string.task_cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getActivity() instanceof DialogInterface.OnClickListener) {
            ((DialogInterface.OnClickListener) getActivity()).onClick(dialog, which);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mShowMessageDialogFragment == this) {
            mShowMessageDialogFragment = null;
        }
    }
}
