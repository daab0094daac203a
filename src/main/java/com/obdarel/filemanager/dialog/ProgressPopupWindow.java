package com.obdarel.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.R;
import com.obdarel.filemanager.task.FileTask;
import com.obdarel.filemanager.utils.TaskInfo;

/**
 * The progress popup of a file task: title, the file being worked on, a horizontal bar and the
 * size done. "Hide" leaves the progress to the notification, "Cancel" stops the task. Both are
 * then handed to the activity as BUTTON_POSITIVE / BUTTON_NEGATIVE. Its views are static: the
 * activity writes progress into them while getCreateTaskTime() names its task.
 */
public class ProgressPopupWindow extends Dialog implements View.OnClickListener {
    public static ProgressBar mFirstProgressbar;
    public static TextView mTotalProgress;
    public static TextView mFirstTaskProgress;
    private static long sCreateTaskTime;

    private final TaskInfo mTaskInfo;
    private final DialogInterface.OnClickListener mListener;

    private ProgressPopupWindow(Activity activity, TaskInfo info) {
        super(activity);
        mTaskInfo = info;
        mListener = activity instanceof DialogInterface.OnClickListener
                ? (DialogInterface.OnClickListener) activity : null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_popup_window);
        ((TextView) findViewById(R.id.progress_title)).setText(info.getTitleStr());
        mFirstProgressbar = (ProgressBar) findViewById(R.id.progress_bar);
        mTotalProgress = (TextView) findViewById(R.id.progress_file_name);
        mFirstTaskProgress = (TextView) findViewById(R.id.progress_size);
        findViewById(R.id.progress_hide).setOnClickListener(this);
        findViewById(R.id.progress_cancel).setOnClickListener(this);
    }

    public static ProgressPopupWindow newInstance(Activity activity, TaskInfo info) {
        sCreateTaskTime = info.getCreateTaskTime();
        return new ProgressPopupWindow(activity, info);
    }

    /** Creation time of the task the latest popup shows. */
    public static long getCreateTaskTime() {
        return sCreateTaskTime;
    }

    @Override
    public void onClick(View v) {
        int which;
        if (v.getId() == R.id.progress_cancel) {
            FileTask.cancel(mTaskInfo.getCreateTaskTime());
            which = DialogInterface.BUTTON_NEGATIVE;
        } else {
            FileManagerApplication application = FileManagerApplication.getInstance();
            if (application != null) {
                application.mCurrentProgressMode = 2;
            }
            which = DialogInterface.BUTTON_POSITIVE;
        }
        hide();
        if (mListener != null) {
            mListener.onClick(this, which);
        }
    }
}
